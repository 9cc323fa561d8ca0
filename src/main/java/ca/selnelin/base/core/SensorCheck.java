/*
 * Finds sensor defects in observation series without any network or database access. analyze drops
 * gateway series and empty series, then folds each remaining series into per-sensor statistics for
 * each day in the time zone's local calendar. It derives site-wide values shared by every sensor:
 * the set of window days, the active vacuum days, the median active-day vacuum across sensors, and
 * the group of temperature peers. It then runs window checks for each sensor, followed by a
 * last-hour pass that skips signal, battery and weak-line problems the window already reported.
 * Each Result sorts its problems err before warn, and the list is sorted by status, then by name.
 */
package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Поиск дефектов датчиков по рядам наблюдений. Чистая математика, без сети
 * и БД — вход список рядов, выход список результатов с проблемами, от худших
 * к благополучным.
 */
public final class SensorCheck {

    // ─── Пороги ───
    public static final double VAC_ZERO = 1.0;        // средний вакуум за сутки ниже — линии нет
    /**
     * Share of live active days that must be near zero for vac_zero; with 5 live days, 3 zero days
     * give 0.6 and qualify.
     */
    public static final double VAC_ZERO_SHARE = 0.6;
    /**
     * Minimum count of near-zero active days for vac_zero, checked together with the share above.
     */
    public static final int VAC_ZERO_DAYS = 3;

    /**
     * Window-average signal below this gives signal_low as warn, and below SIGNAL_ERR as err; the
     * same limits apply to the last-hour average.
     */
    public static final double SIGNAL_WARN = 25;
    public static final double SIGNAL_ERR = 12;
    /**
     * A day whose average signal is below this counts as a dip day; dips are looked for only when
     * the window average is at or above SIGNAL_WARN.
     */
    public static final double SIGNAL_DIP = 15;
    public static final int SIGNAL_DIP_DAYS = 3;      // несколько эпизодов, не разовая

    /**
     * Battery below this is warn and below BATTERY_ERR is err; relay sensors are never checked.
     */
    public static final double BATTERY_WARN = 20;
    public static final double BATTERY_ERR = 10;

    /**
     * Share of days with data among window days since the sensor's first day; below QUIET_WARN is
     * warn, below QUIET_ERR err.
     */
    public static final double QUIET_WARN = 0.5;
    public static final double QUIET_ERR = 0.2;

    public static final double STUCK_TEMP = 0.1;      // °C разброс за сутки
    /**
     * Stuck days needed for vac_stuck and temp_stuck; temp_stuck turns err at STUCK_ERR_DAYS.
     */
    public static final int STUCK_DAYS = 4;
    public static final int STUCK_ERR_DAYS = 7;
    /**
     * A vacuum channel or the temperature needs at least this many readings in a day before its
     * spread is judged, so sparse days never count as stuck.
     */
    public static final int STUCK_MIN_READINGS = 20;

    public static final double STUCK_VAC = 0.05;      // разброс вакуума за сутки
    public static final double STUCK_VAC_MIN = 3.0;   // ниже — день не считается залипшим
    public static final int MIN_SITE_DAYS = 4;        // меньше дней в окне — тишину не проверяем

    /** День активен, если хоть один датчик держал за сутки средний вакуум
     *  не ниже этого. */
    public static final double ACTIVE_VAC = 12.0;
    /** Меньше активных дней — вакуум по активным дням не сравниваем. */
    public static final int MIN_ACTIVE_DAYS = 3;

    /** Окно «сейчас» от последнего замера датчика. */
    public static final long NOW_WINDOW_MS = 3600000L;
    /** Датчик, отставший от самого свежего ряда больше этого, в «сейчас» не участвует. */
    public static final long NOW_STALE_MS = 3L * 3600000L;
    public static final double TEMP_OFFSET = 3.0;     // °C отклонения от медианы соседей
    public static final double TEMP_OFFSET_ERR = 6.0;
    /**
     * Share of compared days whose difference from the peers is at least 2 °C and has the same
     * sign as the median offset.
     */
    public static final double TEMP_OFFSET_SHARE = 0.7;
    /**
     * Minimum temperature days for a sensor to be a peer, and minimum compared days for its own
     * offset to be judged.
     */
    public static final int TEMP_OFFSET_MIN_DAYS = 5;

    /** Отставание среднего вакуума от медианы соседей. */
    public static final double PEER_GAP_WARN = 3.0;
    /**
     * Gap at which line_weak becomes err; a mean below vacOk times VERY_LOW_SHARE also makes it
     * err.
     */
    public static final double PEER_GAP_ERR = 6.0;
    /** Показание вакуума ниже этого считается плохим. */
    public static final double BAD_BELOW = 15.0;
    /** % плохих показаний вакуума за активные дни. */
    public static final double BAD_SHARE_WARN = 30.0;
    /** Share of vacOk below which a weak line is err. */
    public static final double VERY_LOW_SHARE = 0.6;

    /** Диапазон «живых» значений уровня. */
    public static final double LEVEL_OUT_MIN = -5;
    /**
     * A day is out of range if its level minimum is below LEVEL_OUT_MIN or its maximum is above
     * LEVEL_OUT_MAX.
     */
    public static final double LEVEL_OUT_MAX = 105;
    /** Мёртвый канал уровня: ≥20 дней с разбросом меньше 1. */
    public static final double LEVEL_FLAT_RANGE = 1.0;
    /**
     * level_flat takes the spread across all level days together, not day by day: at least this
     * many days, and the overall maximum minus minimum below LEVEL_FLAT_RANGE.
     */
    public static final int LEVEL_FLAT_DAYS = 20;

    /** Температура вне этого диапазона — показания ошибочные. */
    public static final double TEMP_OK_MIN = -50;
    /**
     * Any day with a temperature reading outside these bounds marks the sensor temp_error and
     * removes it from the stuck and offset checks.
     */
    public static final double TEMP_OK_MAX = 60;

    /**
     * Only static members; no instances are made.
     */
    private SensorCheck() {
    }

    // ─── Входные данные ───
    /** Ряд датчика, всё, что нужно {@link #analyze}. */
    public static final class Series {
        /**
         * Every internal map is keyed by this value.
         */
        public int mac;
        /**
         * Used to order results, compared in lower case.
         */
        public String name = "";
        /**
         * Category decides which checks run: gateway series are skipped, relay ones get no battery
         * check, and level ones get no vacuum check.
         */
        public String category = "";
        /**
         * Observations need no order: days are bucketed through a map, and the latest time is
         * found with a maximum.
         */
        public final List<Obs> obs = new ArrayList<Obs>();
    }

    /** Одно наблюдение. vac — до трёх каналов; null — величина не измерялась. */
    public static final class Obs {
        public long ts;
        /**
         * Only the first three values are used.
         */
        public double[] vac;
        public Double temp;
        public Double signal;
        public Double battery;
        public Double level;
    }

    // ─── Результат ───
    public static final class Problem {
        public String code;
        public String level;     // err | warn
        public String topic;
        public int days;
        public int of;           // из скольких дней
        /**
         * Start of the first affected day in epoch ms; zero when the check does not set it.
         */
        public long since;
        /**
         * Rounded measure of the problem; NaN when the check does not set it.
         */
        public double value = Double.NaN;
        public double volts = Double.NaN;
        public double min = Double.NaN;
        public double max = Double.NaN;
        public double offset = Double.NaN;
        public String hint = "";           // sun | warm | cold
        // line_weak: какие признаки сработали.
        public boolean reasonPeer;
        public boolean reasonLow;
        public boolean reasonBad;
        public double gap = Double.NaN;    // отставание от медианы соседей
        public double badPct = Double.NaN; // % показаний ниже BAD_BELOW
        /**
         * Rounded vacOk or levelMax that the value was compared against.
         */
        public double limit = Double.NaN;
        public boolean now;     // по последнему часу, а не по окну
    }

    public static final class Result {
        public int mac;
        public String name;
        public String category;
        public final List<Problem> problems = new ArrayList<Problem>();
        /**
         * err, warn or ok, taken from the worst problem.
         */
        public String status;
    }

    // Сводка одного датчика за одни сутки.
    private static final class Day {
        long start; // начало суток по tz, мс
        /**
         * Three vacuum channels, indexed as in Obs.vac; values past the third are dropped when
         * filling.
         */
        final Stat[] vac = new Stat[]{new Stat(), new Stat(), new Stat()};
        final Stat temp = new Stat();
        final Stat signal = new Stat();
        final Stat battery = new Stat();
        final Stat level = new Stat();
        int vacAll;    // все показания вакуума за сутки
        int vacBelow;  // из них ниже BAD_BELOW

        /**
         * False for days that got only temperature, signal, battery or level readings.
         */
        boolean hasVac() {
            return vac[0].count + vac[1].count + vac[2].count > 0;
        }

        /**
         * Mean over every vacuum reading of all channels, weighted by count rather than averaging
         * channel means. For example, channel 0 with sum 30 over 2 readings and channel 1 with sum
         * 10 over 2 give 40 / 4 = 10. NaN when there are no readings.
         */
        double vacAvg() {
            double s = 0;
            int cnt = 0;
            for (Stat v : vac) {
                s += v.sum;
                cnt += v.count;
            }
            return cnt == 0 ? Double.NaN : s / cnt;
        }
    }

    /**
     * Running sum, count, minimum and maximum of one quantity; min and max start at the infinities
     * so the first add sets both.
     */
    private static final class Stat {
        double sum;
        int count;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        void add(double v) {
            sum += v;
            count++;
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }

        /**
         * NaN when empty; comparisons with NaN are false, so callers check count where it matters.
         */
        double avg() {
            return count == 0 ? Double.NaN : sum / count;
        }

        /**
         * On an empty Stat this yields negative infinity, so callers use it only after checking
         * count.
         */
        double range() {
            return max - min;
        }
    }

    /**
     * Whole days since the epoch in tz local time: the zone offset at ts is added before dividing.
     * With an offset of +3 h, ts = 75600000 (21:00 UTC on day 0) gives 86400000 / 86400000 = day
     * 1. Math.floor keeps times before the epoch on the correct day.
     */
    private static int dayIndex(long ts, TimeZone tz) {
        return (int)Math.floor((ts + tz.getOffset(ts)) / 86400000d);
    }

    /**
     * Sets only code, topic and level; numeric fields stay NaN and counts stay zero until the
     * caller fills them.
     */
    private static Problem problem(String code, String topic, String level) {
        Problem r = new Problem();
        r.code = code;
        r.topic = topic;
        r.level = level;
        return r;
    }

    /**
     * Linear search of one sensor's list, used by the last-hour pass so it does not add a second
     * problem of a kind already present.
     */
    private static boolean hasCode(List<Problem> problems, String code) {
        for (Problem p : problems) {
            if (code.equals(p.code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. An odd size takes the middle value and
     * an even size the mean of the two middle ones: [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5. An empty
     * list gives NaN.
     */
    private static double median(List<Double> values) {
        List<Double> s = new ArrayList<Double>(values);
        Collections.sort(s);
        int n = s.size();
        if (n == 0) {
            return Double.NaN;
        }
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2;
    }

    /** Пороги по умолчанию: уровень 90, вакуум 25. */
    public static List<Result> analyze(List<Series> series, TimeZone tz) {
        // Delegates with both limits taken from AlertLimits.
        return analyze(series, tz, AlertLimits.LEVEL, AlertLimits.VAC);
    }

    /**
     * Delegates with the vacuum limit taken from AlertLimits.
     */
    public static List<Result> analyze(List<Series> series, TimeZone tz, double levelMax) {
        return analyze(series, tz, levelMax, AlertLimits.VAC);
    }

    /**
     * levelMax is the last-hour level at or above which level_high is raised. vacOk is the vacuum
     * below which a line counts as weak, both over active days and over the last hour. Returns one
     * Result per kept series.
     */
    public static List<Result> analyze(List<Series> series, TimeZone tz, double levelMax,
                                       double vacOk) {
        Map<Integer, TreeMap<Integer, Day>> byMac = new HashMap<Integer, TreeMap<Integer, Day>>();
        List<Series> kept = new ArrayList<Series>();
        for (Series s : series) {
            // Gateways are dropped before any analysis and get no Result.
            if ("gateway".equals(s.category)) {
                continue;
            }
            TreeMap<Integer, Day> days = new TreeMap<Integer, Day>();
            for (Obs o : s.obs) {
                // Each observation goes to the bucket for its local day, created on first use.
                int di = dayIndex(o.ts, tz);
                Day d = days.get(di);
                if (d == null) {
                    d = new Day();
                    // Turns the day index back into the UTC instant of local midnight: for day 1
                    // at +3 h, 86400000 - 10800000 = 75600000.
                    long start = di * 86400000L;
                    d.start = start - tz.getOffset(start); // полночь по tz, не по UTC
                    days.put(di, d);
                }
                // Each channel value is one reading for both the channel statistic and the
                // bad-share counters, so a three-channel observation counts three times.
                if (o.vac != null) {
                    for (int i = 0; i < o.vac.length && i < 3; i++) {
                        d.vac[i].add(o.vac[i]);
                        d.vacAll++;
                        if (o.vac[i] < BAD_BELOW) {
                            d.vacBelow++;
                        }
                    }
                }
                if (o.temp != null) {
                    d.temp.add(o.temp);
                }
                if (o.signal != null) {
                    d.signal.add(o.signal);
                }
                if (o.battery != null) {
                    d.battery.add(o.battery);
                }
                if (o.level != null) {
                    d.level.add(o.level);
                }
            }
            // A series with no observations is dropped and gets no Result.
            if (days.isEmpty()) {
                continue;
            }
            byMac.put(s.mac, days);
            kept.add(s);
        }

        // Дни окна — все, в которые писал хоть один датчик.
        TreeMap<Integer, Boolean> sessionDays = new TreeMap<Integer, Boolean>();
        // Only the keys are used; the TreeMap keeps them sorted.
        for (TreeMap<Integer, Day> days : byMac.values()) {
            for (int day : days.keySet()) {
                sessionDays.put(day, Boolean.TRUE);
            }
        }

        // Lists are made up front for every kept sensor, because the temperature and last-hour
        // passes add to them in a different order.
        Map<Integer, List<Problem>> problems = new HashMap<Integer, List<Problem>>();
        for (Series s : kept) {
            problems.put(s.mac, new ArrayList<Problem>());
        }

        // Активные дни: хоть один датчик держал средний вакуум не ниже ACTIVE_VAC.
        TreeMap<Integer, Double> dayMax = new TreeMap<Integer, Double>();
        // For each local day, the largest per-sensor vacuum average: sensors at 10 and 13 on one
        // day give 13, so that day is active.
        for (Series s : kept) {
            for (Map.Entry<Integer, Day> e : byMac.get(s.mac).entrySet()) {
                double a = e.getValue().vacAvg();
                if (Double.isNaN(a)) {
                    continue;
                }
                Double m = dayMax.get(e.getKey());
                if (m != null) {
                    a = Math.max(m, a);
                }
                dayMax.put(e.getKey(), a);
            }
        }
        List<Integer> active = new ArrayList<Integer>();
        for (Map.Entry<Integer, Double> e : dayMax.entrySet()) {
            if (e.getValue() >= ACTIVE_VAC) {
                active.add(e.getKey());
            }
        }
        // With fewer than MIN_ACTIVE_DAYS active days, activeVac stays empty. That leaves no site
        // median, no window line_weak and no vac_zero.
        boolean reliable = active.size() >= MIN_ACTIVE_DAYS;

        // Вакуум по активным дням: среднее, % плохих показаний, число дней.
        Map<Integer, double[]> activeVac = new HashMap<Integer, double[]>();
        // For each sensor, over the active days on which it read vacuum: the count-weighted mean,
        // the percentage of readings below BAD_BELOW, and the number of such days, in that order.
        if (reliable) {
            for (Series s : kept) {
                int n = 0;
                int nb = 0;
                int na = 0;
                int nd = 0;
                double t = 0;
                for (int di : active) {
                    Day d = byMac.get(s.mac).get(di);
                    if (d == null || !d.hasVac()) {
                        continue;
                    }
                    for (Stat v : d.vac) {
                        t += v.sum;
                        n += v.count;
                    }
                    nb += d.vacBelow;
                    na += d.vacAll;
                    nd++;
                }
                if (n > 0) {
                    // Sensors with no vacuum on any active day get no entry, so line_weak over the
                    // window skips them.
                    activeVac.put(s.mac, new double[]{t / n, na == 0 ? 0 : nb * 100.0 / na, nd});
                }
            }
        }
        double site = Double.NaN;
        // The site median needs at least two sensors, and it includes the sensor that is later
        // compared against it.
        if (activeVac.size() >= 2) {
            List<Double> avgs = new ArrayList<Double>();
            for (double[] v : activeVac.values()) {
                avgs.add(v[0]);
            }
            site = median(avgs);
        }

        for (Series s : kept) {
            TreeMap<Integer, Day> days = byMac.get(s.mac);
            List<Problem> p = problems.get(s.mac);
            // A kept series always has at least one day, so firstKey has a key to return.
            int first = days.firstKey();
            int has = 0;
            // has counts window days from this sensor's first day on, so a sensor that started
            // late is not charged for days before its first reading.
            for (int di : sessionDays.keySet()) {
                if (di >= first) {
                    has++;
                }
            }
            // Тишина: доля дней с данными среди дней окна с первого дня датчика.
            if (sessionDays.size() >= MIN_SITE_DAYS && has >= MIN_SITE_DAYS) {
                // Example: data on 3 of 10 such days gives 0.3, which is warn; 1 of 10 gives 0.1,
                // which is err.
                double share = (double)days.size() / has;
                if (share < QUIET_WARN) {
                    Problem pr = problem("sensor_quiet", "silence", share < QUIET_ERR ? "err" : "warn");
                    pr.days = days.size();
                    pr.of = has;
                    p.add(pr);
                }
            }

            // Сигнал: средний за окно, если он в норме — отдельные провальные дни.
            double signal = 0;
            int n = 0;
            int signalDays = 0;
            int low = 0;
            long since = 0;
            for (Day d : days.values()) {
                if (d.signal.count == 0) {
                    continue;
                }
                signal += d.signal.sum;
                n += d.signal.count;
                signalDays++;
            }
            if (signalDays >= 2) {
                double a = signal / n;
                if (a < SIGNAL_WARN) {
                    Problem pr = problem("signal_low", "signal", a < SIGNAL_ERR ? "err" : "warn");
                    pr.value = Math.round(a);
                    pr.days = signalDays;
                    p.add(pr);
                } else {
                    // Starts above any dip average and ends as the lowest dip-day average.
                    double min = 100.0;
                    for (Day d : days.values()) {
                        if (d.signal.count == 0 || d.signal.avg() >= SIGNAL_DIP) {
                            continue;
                        }
                        // Days come in ascending order, so since is the start of the earliest dip
                        // day.
                        if (low++ == 0) {
                            since = d.start;
                        }
                        min = Math.min(min, d.signal.avg());
                    }
                    if (low >= SIGNAL_DIP_DAYS) {
                        Problem pr = problem("signal_dips", "signal", "warn");
                        pr.days = low;
                        pr.since = since;
                        pr.value = Math.round(min);
                        p.add(pr);
                    }
                }
            }

            // Батарея: минимум последнего дня с данными.
            double battery = Double.NaN;
            // Overwritten on each day with readings, so it ends as the minimum of the latest such
            // day, not of the whole window.
            for (Day d : days.values()) {
                if (d.battery.count > 0) {
                    battery = d.battery.min;
                }
            }
            if (!"relay".equals(s.category) && !Double.isNaN(battery) && battery < BATTERY_WARN) {
                Problem pr = problem("battery_low", "battery", battery < BATTERY_ERR ? "err" : "warn");
                pr.value = Math.round(battery);
                p.add(pr);
            }

            // Level sensors, and sensors that never read vacuum, skip every vacuum check.
            boolean anyVac = false;
            for (Day d : days.values()) {
                if (d.hasVac()) {
                    anyVac = true;
                }
            }
            if (anyVac && !"level".equals(s.category)) {
                long zeroSince = 0;
                int zero = 0;
                int live = 0;
                // Only active days count: live is the number on which this sensor read vacuum, and
                // zero is the number whose mean was below VAC_ZERO.
                if (reliable) {
                    for (int di : active) {
                        Day d = days.get(di);
                        if (d != null && d.hasVac()) {
                            live++;
                            if (d.vacAvg() < VAC_ZERO) {
                                if (zero++ == 0) {
                                    zeroSince = d.start;
                                }
                            }
                        }
                    }
                }
                // Example: 5 live days with 3 near zero gives 3 >= 3 and 0.6 >= 0.6, so vac_zero
                // is raised as err. When it is raised, vac_stuck and line_weak are not checked for
                // this sensor.
                if (reliable && zero >= VAC_ZERO_DAYS && live > 0 &&
                    (double)zero / live >= VAC_ZERO_SHARE) {
                    Problem pr = problem("vac_zero", "vacuum", "err");
                    pr.days = zero;
                    pr.since = zeroSince;
                    p.add(pr);
                } else {
                    int stuck = 0;
                    long stuckSince = 0;
                    double stuckValue = Double.NaN;
                    for (Day d : days.values()) {
                        // День залип: есть каналы с достаточным числом показаний,
                        // и все они стоят ровно выше STUCK_VAC_MIN.
                        boolean flat = false;
                        boolean excluded = false;
                        // Channels with too few readings neither make nor spoil a day. One busy
                        // channel that moves, or that sits below STUCK_VAC_MIN, excludes the day
                        // even if another channel is flat.
                        for (Stat v : d.vac) {
                            if (v.count < STUCK_MIN_READINGS) {
                                continue;
                            }
                            flat = true;
                            if (v.range() >= STUCK_VAC || v.avg() < STUCK_VAC_MIN) {
                                excluded = true;
                            }
                        }
                        if (!flat || excluded) {
                            continue;
                        }
                        if (stuck == 0) {
                            stuckSince = d.start;
                            // Taken from the first stuck day: the channel 0 mean if it has
                            // readings, otherwise the mean of all channels.
                            stuckValue = d.vac[0].count > 0 ? d.vac[0].avg() : d.vacAvg();
                        }
                        stuck++;
                    }
                    if (stuck >= STUCK_DAYS) {
                        Problem pr = problem("vac_stuck", "vacuum", "warn");
                        pr.days = stuck;
                        pr.since = stuckSince;
                        // Rounded to one decimal: 12.34 becomes 12.3.
                        pr.value = Math.round(stuckValue * 10) / 10.0;
                        p.add(pr);
                    }
                    // Holds the active-day mean, the bad percentage and the day count from above.
                    double[] vm = activeVac.get(s.mac);
                    if (vm != null) {
                        // Any of three signs raises line_weak: a mean at least PEER_GAP_WARN below
                        // the site median, a mean below vacOk, or a bad-reading share of at least
                        // BAD_SHARE_WARN percent.
                        boolean peer = !Double.isNaN(site) && site - vm[0] >= PEER_GAP_WARN;
                        boolean below = vm[0] < vacOk;
                        boolean bad = vm[1] >= BAD_SHARE_WARN;
                        if (peer || below || bad) {
                            // err when the gap reaches PEER_GAP_ERR or the mean is under
                            // VERY_LOW_SHARE of vacOk. Example with site 20 and vacOk 25: a mean
                            // of 16 has a gap of 4 and is above 15, so warn; a mean of 14 is err.
                            String lvl = (!Double.isNaN(site) && site - vm[0] >= PEER_GAP_ERR)
                                || vm[0] < vacOk * VERY_LOW_SHARE ? "err" : "warn";
                            Problem pr = problem("line_weak", "vacuum", lvl);
                            pr.value = Math.round(vm[0] * 10) / 10.0;
                            // NaN when there is no site median.
                            pr.gap = Double.isNaN(site) ? Double.NaN : Math.round((site - vm[0]) * 10) / 10.0;
                            pr.badPct = Math.round(vm[1] * 10) / 10.0;
                            pr.reasonPeer = peer;
                            pr.reasonLow = below;
                            pr.reasonBad = bad;
                            pr.limit = Math.round(vacOk);
                            p.add(pr);
                        }
                    }
                }
            }

            // Уровень: выход за диапазон или мёртво ровный канал.
            double lo = Double.POSITIVE_INFINITY;
            double hi = Double.NEGATIVE_INFINITY;
            int out = 0;
            int span = 0;
            for (Day d : days.values()) {
                if (d.level.count == 0) {
                    continue;
                }
                span++;
                lo = Math.min(lo, d.level.min);
                hi = Math.max(hi, d.level.max);
                if (d.level.min < LEVEL_OUT_MIN || d.level.max > LEVEL_OUT_MAX) {
                    out++;
                }
            }
            // Needs at least two out-of-range days; level_flat is tested only when level_range is
            // not raised.
            if (out >= 2) {
                Problem pr = problem("level_range", "level", "warn");
                pr.days = out;
                pr.min = Math.round(lo);
                pr.max = Math.round(hi);
                p.add(pr);
            } else if (span >= LEVEL_FLAT_DAYS && hi - lo < LEVEL_FLAT_RANGE) {
                Problem pr = problem("level_flat", "level", "warn");
                pr.days = span;
                p.add(pr);
            }
        }

        // ─── Температура: ошибочные и залипшие датчики, затем сдвиг от медианы соседей.
        Map<Integer, TreeMap<Integer, Day>> baseline = new HashMap<Integer, TreeMap<Integer, Day>>();
        // Sensors given temp_error or temp_stuck, which are left out of the peers.
        List<Integer> bad = new ArrayList<Integer>();
        for (Series s : kept) {
            TreeMap<Integer, Day> days = new TreeMap<Integer, Day>();
            for (Map.Entry<Integer, Day> e : byMac.get(s.mac).entrySet()) {
                if (e.getValue().temp.count > 0) {
                    days.put(e.getKey(), e.getValue());
                }
            }
            if (days.isEmpty()) {
                continue;
            }
            baseline.put(s.mac, days);
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            int errDays = 0;
            long errSince = 0;
            for (Day d : days.values()) {
                // min and max are collected from error days only.
                if (d.temp.min < TEMP_OK_MIN || d.temp.max > TEMP_OK_MAX) {
                    if (errDays++ == 0) {
                        errSince = d.start;
                    }
                    min = Math.min(min, d.temp.min);
                    max = Math.max(max, d.temp.max);
                }
            }
            if (errDays > 0) {
                bad.add(s.mac);
                Problem pr = problem("temp_error", "temperature", "err");
                pr.days = errDays;
                pr.since = errSince;
                pr.min = Math.round(min * 10) / 10.0;
                pr.max = Math.round(max * 10) / 10.0;
                problems.get(s.mac).add(pr);
                // A sensor with erroneous readings is not checked for sticking.
                continue;
            }
            int stuckDays = 0;
            long stuckSince = 0;
            double stuckTemp = Double.NaN;
            for (Day d : days.values()) {
                // Example: 4 days, each with at least 20 readings spread under 0.1 °C, give warn;
                // 7 such days give err. The value and since come from the first such day.
                if (d.temp.count >= STUCK_MIN_READINGS && d.temp.range() < STUCK_TEMP) {
                    if (stuckDays++ == 0) {
                        stuckSince = d.start;
                        stuckTemp = d.temp.avg();
                    }
                }
            }
            if (stuckDays >= STUCK_DAYS) {
                bad.add(s.mac);
                Problem pr = problem("temp_stuck", "temperature",
                    stuckDays >= STUCK_ERR_DAYS ? "err" : "warn");
                pr.days = stuckDays;
                pr.since = stuckSince;
                pr.value = Math.round(stuckTemp * 10) / 10.0;
                problems.get(s.mac).add(pr);
            }
        }

        HashMap<Integer, TreeMap<Integer, Day>> peers = new HashMap<Integer, TreeMap<Integer, Day>>();
        for (Map.Entry<Integer, TreeMap<Integer, Day>> e : baseline.entrySet()) {
            // Peers are sensors not marked bad that have at least TEMP_OFFSET_MIN_DAYS temperature
            // days; offsets are judged only when there are at least three peers.
            if (!bad.contains(e.getKey()) && e.getValue().size() >= TEMP_OFFSET_MIN_DAYS) {
                peers.put(e.getKey(), e.getValue());
            }
        }
        if (peers.size() >= 3) {
            for (Map.Entry<Integer, TreeMap<Integer, Day>> entry : peers.entrySet()) {
                List<Double> avg = new ArrayList<Double>();
                List<Double> mx = new ArrayList<Double>();
                // For each of the sensor's days, medians are taken over all peers with data that
                // day, the sensor itself included. The day counts only if at least three peers
                // have data.
                for (Map.Entry<Integer, Day> d : entry.getValue().entrySet()) {
                    List<Double> peerAvgs = new ArrayList<Double>();
                    List<Double> peerMaxes = new ArrayList<Double>();
                    for (TreeMap<Integer, Day> p : peers.values()) {
                        Day pd = p.get(d.getKey());
                        if (pd != null) {
                            peerAvgs.add(pd.temp.avg());
                            peerMaxes.add(pd.temp.max);
                        }
                    }
                    if (peerAvgs.size() >= 3) {
                        avg.add(d.getValue().temp.avg() - median(peerAvgs));
                        mx.add(d.getValue().temp.max - median(peerMaxes));
                    }
                }
                if (avg.size() < TEMP_OFFSET_MIN_DAYS) {
                    continue;
                }
                // Example: differences 4, 5, 3, -1, 4 give a median of 4. Four of the five are at
                // least 2 and positive, and 0.8 >= 0.7, so temp_offset is raised as warn; it would
                // be err from 6.
                double off = median(avg);
                int agree = 0;
                for (double v : avg) {
                    if (Math.abs(v) >= 2 && (v > 0) == (off > 0)) {
                        agree++;
                    }
                }
                if (Math.abs(off) >= TEMP_OFFSET && (double)agree / avg.size() >= TEMP_OFFSET_SHARE) {
                    // Median difference between this sensor's daily maximum and the peers' median
                    // daily maximum.
                    double h = mx.isEmpty() ? 0 : median(mx);
                    Problem pr = problem("temp_offset", "temperature",
                        Math.abs(off) >= TEMP_OFFSET_ERR ? "err" : "warn");
                    pr.offset = Math.round(off * 10) / 10.0;
                    // For the hint, an offset of 4 gives sun only when h is at least max(6, 7) =
                    // 7; otherwise a positive offset gives warm and a negative one gives cold.
                    pr.days = avg.size();
                    // Дневные максимумы уходят от соседей сильнее среднего — солнце.
                    pr.hint = off > 0 && h >= Math.max(TEMP_OFFSET_ERR, off + TEMP_OFFSET)
                        ? "sun" : off > 0 ? "warm" : "cold";
                    problems.get(entry.getKey()).add(pr);
                }
            }
        }

        // ─── Сейчас: последний час каждого датчика, если его ряд не отстал
        // от самого свежего больше NOW_STALE_MS.
        long last = 0;
        // The newest timestamp across all kept series, used as the reference for staleness.
        for (Series s : kept) {
            for (Obs o : s.obs) {
                last = Math.max(last, o.ts);
            }
        }
        Map<Integer, double[]> now = new HashMap<Integer, double[]>();
        for (Series s : kept) {
            long latest = 0;
            for (Obs o : s.obs) {
                latest = Math.max(latest, o.ts);
            }
            // A sensor more than NOW_STALE_MS behind the newest series gets no last-hour check.
            if (latest == 0 || last - latest > NOW_STALE_MS) {
                continue;
            }
            // The window is (latest - 1 h, latest], measured from the sensor's own last reading;
            // the boundary instant itself is excluded.
            long from = latest - NOW_WINDOW_MS;
            double signal = 0;
            double battery = Double.NaN;
            double vac = 0;
            double level = 0;
            int sn = 0;
            int sv = 0;
            int sl = 0;
            for (Obs o : s.obs) {
                if (o.ts <= from) {
                    continue;
                }
                if (o.signal != null) {
                    signal += o.signal;
                    sn++;
                }
                if (o.level != null) {
                    level += o.level;
                    sl++;
                }
                // Battery takes the lowest reading in the window; the other slots take means.
                if (o.battery != null && (Double.isNaN(battery) || o.battery < battery)) {
                    battery = o.battery;
                }
                // Vacuum from level sensors is ignored, so their vacuum slot stays NaN and the
                // last-hour line check never fires for them.
                if (o.vac != null && !"level".equals(s.category)) {
                    for (int i = 0; i < o.vac.length && i < 3; i++) {
                        vac += o.vac[i];
                        sv++;
                    }
                }
            }
            // Slots: 0 is the signal mean, 1 the battery minimum, 2 the vacuum mean over all
            // channel readings, and 3 the level mean. A slot is NaN when nothing was read.
            now.put(s.mac, new double[]{sn > 0 ? signal / sn : Double.NaN, battery,
                sv > 0 ? vac / sv : Double.NaN, sl > 0 ? level / sl : Double.NaN});
        }
        for (Series s : kept) {
            double[] n = now.get(s.mac);
            if (n == null) {
                continue;
            }
            List<Problem> p = problems.get(s.mac);
            if (!Double.isNaN(n[0]) && n[0] < SIGNAL_WARN) {
                // A window signal_low or signal_dips suppresses the last-hour one.
                if (!hasCode(p, "signal_low") && !hasCode(p, "signal_dips")) {
                    Problem pr = problem("signal_low", "signal", n[0] < SIGNAL_ERR ? "err" : "warn");
                    pr.value = Math.round(n[0]);
                    pr.now = true;
                    p.add(pr);
                }
            }
            if (!"relay".equals(s.category) && !Double.isNaN(n[1]) && n[1] < BATTERY_WARN) {
                if (!hasCode(p, "battery_low")) {
                    Problem pr = problem("battery_low", "battery", n[1] < BATTERY_ERR ? "err" : "warn");
                    pr.value = Math.round(n[1]);
                    pr.now = true;
                    p.add(pr);
                }
            }
            // level_high has no window counterpart and is added without a duplicate check, for any
            // category.
            if (!Double.isNaN(n[3]) && n[3] >= levelMax) {
                Problem pr = problem("level_high", "level", "err");
                pr.value = Math.round(n[3]);
                pr.limit = Math.round(levelMax);
                pr.now = true;
                p.add(pr);
            }
            if (!Double.isNaN(n[2]) && n[2] < vacOk) {
                // Not added when the window already gave vac_zero or line_weak.
                if (!hasCode(p, "vac_zero") && !hasCode(p, "line_weak")) {
                    Problem pr = problem("line_weak", "vacuum",
                        n[2] < vacOk * VERY_LOW_SHARE ? "err" : "warn");
                    pr.value = Math.round(n[2] * 10) / 10.0;
                    pr.limit = Math.round(vacOk);
                    pr.reasonLow = true;
                    pr.now = true;
                    p.add(pr);
                }
            }
        }

        List<Result> result = new ArrayList<Result>();
        for (Series s : kept) {
            Result r = new Result();
            r.mac = s.mac;
            r.name = s.name;
            r.category = s.category;
            r.problems.addAll(problems.get(s.mac));
            // Collections.sort is stable, so problems of one level keep the order in which the
            // checks added them; status is then the first problem's level, or ok.
            Collections.sort(r.problems, new Comparator<Problem>() {
                public int compare(Problem a, Problem b) {
                    return rank(a.level) - rank(b.level);
                }
            });
            r.status = r.problems.isEmpty() ? "ok" : r.problems.get(0).level;
            result.add(r);
        }
        // err sensors come first, then warn, then ok, each group ordered by name ignoring case.
        Collections.sort(result, new Comparator<Result>() {
            public int compare(Result a, Result b) {
                int ra = rank(a.status);
                int rb = rank(b.status);
                return ra != rb ? ra - rb : a.name.toLowerCase().compareTo(b.name.toLowerCase());
            }
        });
        return result;
    }

    /**
     * Any level other than err and warn, ok included, ranks last.
     */
    private static int rank(String level) {
        return "err".equals(level) ? 0 : "warn".equals(level) ? 1 : 2;
    }
}
