package ca.selnelin.base.core;

/**
 * Calibration des entrées analogiques. Il n'y a ici que le stockage. Pur Java.
 */
public final class Calibration {

    /** Zéro de pression de chaque entrée. */
    public final double[] pressureZero = new double[3];

    /** Zéro de température. */
    public double temperatureZero = 0.0;

    /** Niveau à vide. */
    public double emptyLevel = 0.0;

    /** Étendue du niveau entre vide et plein. */
    public double levelRange = 0.0;

}
