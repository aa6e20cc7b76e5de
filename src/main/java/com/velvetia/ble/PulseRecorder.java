/*
 * Collects one recording session of device packets and scored readings, and turns them into
 * averages, spreads and a weighted score. processPacket parses each packet, pads sequence gaps
 * with the last value, caps values at 9999, and feeds every sample to the measurement. It also
 * feeds samples to the peak detector while the shared BleManager inflated flag is set. Beats
 * gathered through addBeat are filtered against their mean in calculateAverages, which fills
 * scaled averages, extremes and a variation percentage. The score getters map readings, averages
 * and measurement fields through threshold tables into three sums that getTotalScore weights.
 * toBytes and loadRecord move the measurement through gzipped JSON, and reset returns everything
 * to its starting state before a new session.
 */
package com.velvetia.ble;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvetia.goodhealthbpm.SampleWindow;
import com.velvetia.goodhealthbpm.PeakMeasurement;
import com.velvetia.goodhealthbpm.PeakDetector2;
import com.velvetia.goodhealthbpm.PulseBeat;

import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

//计算数据的类
public class PulseRecorder {
    private double avgInterval = 0.0d;
    private double avgPulse = 0.0d;
    private double avgSpeed = 0.0d;
    private double avgTempo = 0.0d;
    /**
     * Public fields in this block are copied by copyTo and zeroed by reset, but none of them is
     * read elsewhere in this class except sequence, pressure and peakLength.
     */
    public int counter = 0;
    private int countPulse = 0;
    private int countRate = 0;
    private int countSpeed = 0;
    private int countTempo = 0;
    public boolean calculated = false;
    public boolean completed = false;
    public int pressure = 0;
    public boolean enabled = false;
    private int systolic = 0;
    private int userId = 0;
    private int diastolic = 0;
    private  int pulseRate = 0;
    public long lastPacketTime = 0;
    /**
     * Next packet type expected by processPacket; it stays within 0..179 because it wraps to 0
     * after 179.
     */
    public int sequence = 0;
    private double maxInterval = 0.0d;
    public int peakLength = 0;
    public int sampleFlag = 0; // 定义采样标记
    /**
     * Last capped sample value seen by processPacket; it is repeated to pad missing packets on the
     * next call.
     */
    private int lastPulse = 0; // 上一个脉冲

    private double maxSpeed = 0.0d;
    private double maxTempo = 0.0d;
    private double minInterval = 0.0d;
    private double minSpeed = 0.0d;
    private double minTempo = 0.0d;
    private long startTime;

    /**
     * Every value passed to addPulse, kept so calculateAverages can compute the spread around the
     * average.
     */
    private List<Integer> pulseList;
    public ArrayList<MotionRecord> packets; // 宣告一個ArrayList來儲存運動記錄
    private double maxPulse = 0.0d;
    private double minPulse = 0.0d;
    private double variation = 0.0d;
    /**
     * Beats queued by addBeat and only consumed by filterPulses; they are cleared only by reset.
     */
    private ArrayList<PulseBeat> beats;
    private long timestamp; // 时间戳

    private static Format timeFormat = new SimpleDateFormat("HH:mm"); // 时间格式
    private static Format dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public PeakMeasurement measurement; // 测量值
    private PeakDetector2 detector; // 检测器对象

    public PulseRecorder() {
        this.packets = new ArrayList(); // 初始化一個空的ArrayList
        pulseList = new ArrayList<Integer>();
        measurement = new PeakMeasurement();
        this.beats = new ArrayList();
        this.detector = new PeakDetector2();
    }

    /**
     * Paired tables for lookupScore: each scores array has one more entry than its bounds array.
     * For tempo, 99 or less scores 4, 100 to 450 scores 1, 451 to 550 scores 4 and above 550
     * scores 6.
     */
    private static final int[] systolicBounds = new int[]{79, 129, 139, 159, 179};
            private static final int[] systolicScores = new int[]{3, 1, 3, 4, 5, 6};
    private static final int[] diastolicBounds = new int[]{54, 84, 89, 99, 109};
            private static final int[] diastolicScores = new int[]{3, 1, 3, 4, 5, 6};
    private static final int[] meanBounds = new int[]{59, 69, 105, 116};
            private static final int[] meanScores = new int[]{6, 4, 1, 4, 6};
    private static final int[] deltaBounds = new int[]{24, 29, 60, 65};
            private static final int[] deltaScores = new int[]{6, 4, 1, 4, 6};
    private static final int[] pulseRateBounds = new int[]{49, 59, 100, 110};
            private static final int[] pulseRateScores = new int[]{6, 4, 1, 4, 6};
    private static final int[] avgPulseBounds = new int[]{399, 599, 1200, 1400};
            private static final int[] avgPulseScores = new int[]{6, 4, 1, 4, 6};
    private static final int[] variationBounds = new int[]{10, 25, 40};
            private static final int[] variationScores = new int[]{1, 4, 5, 6};
    private static final int[] speedBounds = new int[]{300, 400, 500};
            private static final int[] speedScores = new int[]{1, 4, 5, 6};
    private static final int[] tempoBounds = new int[]{99, 450, 550};
            private static final int[] tempoScores = new int[]{4, 1, 4, 6};
    private static final int[] intervalBounds = new int[]{100, 150, 200};
            private static final int[] intervalScores = new int[]{1, 4, 5, 6};
    private static final int[] levelBounds = new int[]{0, 3, 6};
            private static final int[] levelScores = new int[]{1, 4, 6, 8};
    private static final int[] rangeBounds = new int[]{0, 3, 6};
            private static final int[] rangeScores = new int[]{1, 5, 7, 9};
    private static final int[] spanBounds = new int[]{0, 3};
            private static final int[] spanScores = new int[]{1, 8, 10};
    private static final int[] cycleBounds = new int[]{0};
            private static final int[] cycleScores = new int[]{1, 10};

    /**
     * One shared mapper serves both toBytes and loadRecord, so the JSON shape written is the shape
     * read back.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    // 脉搏
    private int maxPulseRaw = 0;
    /**
     * 99999 acts as a starting minimum so the first real value always replaces it; reset restores
     * the same sentinels.
     */
    private int minPulseRaw = 99999;
    // 频率
    private int maxSpeedRaw = 0;
    private int minSpeedRaw = 99999;
    private int sumPulse = 0;
    private int sumRate = 0;
    private int sumSpeed = 0;
    private int sumTempo = 0;
    // 拍频
    private int maxTempoRaw = 0;
    private int minTempoRaw = 99999;
    // 波率
    private int maxRateRaw = 0;
    private int minRateRaw = 99999;
    /**
     * Shared singleton whose inflated flag decides whether processPacket forwards real samples to
     * the detector.
     */
    private static BleManager config = BleManager.getInstance();
    public static final String TAG = PulseRecorder.class.getSimpleName();

    // 过滤脉搏
    private void filterPulses() {
        // An empty beat list returns at once, which also keeps the average below from dividing by
        // zero.
        int size = this.beats.size();
        if (size <= 0) {
            return;
        }
        int min;
        int max;
        int sumPulses = 0;
        for (int i = 0; i < size; i++) {
            sumPulses += this.beats.get(i).value;
        }
        // Integer mean of all beats, including those that are later rejected; the window is
        // exclusive at both ends. An average of 100 gives min 40 and max 160, so values 41 to 159
        // are kept.
        int average = sumPulses / size;
        min = (int) (((double) average) * 0.4d);
        max = (int) (((double) average) * 1.6d);
        CommonUtils.logDebug(TAG, String.format("Average Pulse:%d, min:%d, max:%d", average, min, max));
        int i = 0;
        while (i < size) {
            PulseBeat item = this.beats.get(i);
            if (item.value > min && item.value < max) {
                // Rate, tempo and speed are only gathered from flagged beats inside the window,
                // and only when positive; the pulse value itself is kept for every beat inside the
                // window, flagged or not.
                if (item.flag) {
                    if (item.rate > 0) {
                        addRate(item.rate);
                    }
                    if (item.tempo > 0) {
                        addTempo(item.tempo);
                    }
                    if (item.speed > 0) {
                        addSpeed(item.speed);
                    }
                }
                addPulse(item.value);
            }
            i++;
        }
    }

    /**
     * bounds must be ascending, and scores must have exactly bounds.length + 1 entries; the last
     * entry applies above the top bound. Each bound is inclusive. For systolic, 129 scores 1, 130
     * scores 3 and 200 scores 6.
     */
    private int lookupScore(int value, int[] bounds, int[] scores) {
        int i = 0;
        while (i < bounds.length) {
            if (value <= bounds[i]) {
                return scores[i];
            }
            i++;
        }
        return scores[i];
    }

    /**
     * Uses the mean table, so the 93 from 120 over 80 falls in 70 to 105 and scores 1.
     */
    public int getCombinedScore() {
        return lookupScore(getCombinedValue(), meanBounds, meanScores);
    }

    public int getCombinedValue() {
        // Integer division with the diastolic weighted twice. For example, 120 and 80 give 280
        // / 3 = 93.
        return (systolic + (diastolic * 2)) / 3;
    }

    /**
     * Can be negative if diastolic exceeds systolic; any value up to 24 then scores 6 through the
     * delta table.
     */
    public int getValueDelta() {
        return systolic - diastolic;
    }

    public int getDeltaScore() {
        return lookupScore(getValueDelta(), deltaBounds, deltaScores);
    }

    public int getSystolicScore() {
        return lookupScore(systolic, systolicBounds, systolicScores);
    }

    public int getDiastolicScore() {
        return lookupScore(diastolic, diastolicBounds, diastolicScores);
    }

    public int getPulseRateScore() {
        return lookupScore(pulseRate, pulseRateBounds, pulseRateScores);
    }

    /**
     * Each of the five parts scores between 1 and 6, so this sum ranges from 5 to 30.
     */
    public int getScoreSumA() {
        return getSystolicScore() + getDiastolicScore() + getCombinedScore() + getDeltaScore()
                + getPulseRateScore();
    }

    /**
     * The double averages are truncated to int before lookup, so 1200.9 still counts as 1200 and
     * scores 1.
     */
    public int getAvgPulseScore() {
        return lookupScore((int) this.avgPulse, avgPulseBounds, avgPulseScores);
    }

    public int getVariationScore() {
        return lookupScore((int) this.variation, variationBounds, variationScores);
    }

    public int getSpeedScore() {
        return lookupScore((int) this.avgSpeed, speedBounds, speedScores);
    }

    public int getTempoScore() {
        return lookupScore((int) this.avgTempo, tempoBounds, tempoScores);
    }

    public int getIntervalScore() {
        return lookupScore((int) this.avgInterval, intervalBounds, intervalScores);
    }

    /**
     * Depends on calculateAverages having run; before that all five averages are 0 and sit in the
     * lowest band of each table.
     */
    public int getScoreSumB() {
        return getAvgPulseScore() + getVariationScore() + getSpeedScore() + getTempoScore()
                + getIntervalScore();
    }

    /**
     * Scores fields of the current measurement, which processPacket fills and loadRecord can
     * replace.
     */
    public int getLevelScore() {
        return lookupScore(this.measurement.lastIndex, levelBounds, levelScores);
    }

    public int getRangeScore() {
        return lookupScore(this.measurement.sumValue, rangeBounds, rangeScores);
    }

    public int getSpanScore() {
        return lookupScore(this.measurement.averageValue, spanBounds, spanScores);
    }

    public int getCycleScore() {
        return lookupScore(this.measurement.fallingCount, cycleBounds, cycleScores);
    }

    public int getScoreSumC() {
        return getLevelScore() + getRangeScore() + getSpanScore() + getCycleScore();
    }

    /**
     * Weights the three sums 1.5, 2.0 and 2.5 and rounds half up. Sums of 5, 5 and 4 give 7.5 + 10
     * + 10 = 27.5, which rounds to 28.
     */
    public int getTotalScore() {
        return (int) Math.round((getScoreSumA() * 1.5d) + (getScoreSumB() * 2.0d) + (getScoreSumC() * 2.5d));
    }


    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Delegates to the detector, so the window covers only samples that reached it while the
     * inflated flag was set, plus gap padding.
     */
    public SampleWindow getDetectorWindow(int offset, int count) {
        return this.detector.getWindow(offset, count);
    }

    /**
     * Returns an empty string when no packet has set the timestamp yet, since 0 or less counts as
     * unset.
     */
    public String getFormattedTime() {
        return this.timestamp > 0 ? dateTimeFormat.format(new Date(this.timestamp)) : "";
    }

    public void setAvgPulse(double value) {
        this.avgPulse = value;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public void setUserIdAndTimestamp(int userId, long timestamp) {
        this.userId = userId;
        this.timestamp = timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Copies accumulators, averages, counters and flags, plus a copy of the measurement. packets,
     * beats, pulseList, the detector and the scaled max/min fields stay as they were in the
     * target.
     */
    public void copyTo(PulseRecorder target) {
        PulseRecorder source = this;
        target.maxPulseRaw = source.maxPulseRaw;
        target.minPulseRaw = source.minPulseRaw;
        target.maxSpeedRaw = source.maxSpeedRaw;
        target.minSpeedRaw = source.minSpeedRaw;
        target.maxTempoRaw = source.maxTempoRaw;
        target.minTempoRaw = source.minTempoRaw;
        target.maxRateRaw = source.maxRateRaw;
        target.minRateRaw = source.minRateRaw;
        target.avgPulse = source.avgPulse;
        target.avgSpeed = source.avgSpeed;
        target.avgTempo = source.avgTempo;
        target.avgInterval = source.avgInterval;
        target.variation = source.variation;
        target.systolic = source.systolic;
        target.diastolic = source.diastolic;
        target.pulseRate = source.pulseRate;
        target.userId = source.userId;
        target.timestamp = source.timestamp;
        target.sampleFlag = source.sampleFlag;
        target.counter = source.counter;
        target.lastPacketTime = source.lastPacketTime;
        target.pressure = source.pressure;
        target.calculated = source.calculated;
        target.enabled = source.enabled;
        target.completed = source.completed;
        target.lastPulse = source.lastPulse;
        target.startTime = source.startTime;
        target.sumPulse = source.sumPulse;
        target.countPulse = source.countPulse;
        target.sumSpeed = source.sumSpeed;
        target.countSpeed = source.countSpeed;
        target.sumRate = source.sumRate;
        target.countRate = source.countRate;
        target.sumTempo = source.sumTempo;
        target.countTempo = source.countTempo;
        target.peakLength = source.peakLength;
        target.measurement = source.measurement.copy();
    }

    /**
     * Null beats are dropped silently; beats are not filtered until calculateAverages runs.
     */
    public void addBeat(PulseBeat beat) {
        if (beat != null) {
            this.beats.add(beat);
        }
    }

    /**
     * The measurement is reset first, so if decompression or parsing throws, the error is only
     * logged and the recorder keeps an empty measurement rather than the old one.
     */
    public void loadRecord(byte[] blob) {
        this.measurement.reset();
        try {
            byte[] compressData = CommonUtils.gzipDecompress(blob);
            String json = new String(compressData, StandardCharsets.UTF_8);
            // On success the parsed object replaces the reset instance, so any reference taken
            // earlier to measurement no longer sees updates.
            this.measurement = mapper.readValue(json, PeakMeasurement.class);
            CommonUtils.logDebug(TAG, String.format("Measure Pulse ic:%d",
                    new Object[]{Integer.valueOf(this.measurement.extras.size())}));
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
        }
    }
    /**
     * Returns -1 when the bytes do not parse or when no peak is detected in this packet; otherwise
     * returns the last index the detector reported for it.
     */
    public int processPacket(byte[] bytes) {
        MotionRecord record = MotionRecord.parse(bytes);

        if (record == null) {
            return -1; // 解析失敗，直接返回
        }

        int count = packets.size();
        long timestamp = record.timestampMillis;
        boolean isFirstPacket = (count == 0);

        // The session timestamp comes from the first packet only; later packets update just
        // lastPacketTime.
        if (isFirstPacket) {
            this.timestamp = timestamp;
        }

        lastPacketTime = timestamp;
        // The record is stored before the sequence check, so packets out of order are still kept
        // in arrival order.
        packets.add(record);

        // 檢查序列號是否匹配
        if (sequence != record.type) {
            // On the first packet there is no earlier value to repeat, so its type is just adopted
            // as the sequence.
            if (!isFirstPacket) {
                // 序列號不匹配的日誌
                CommonUtils.logError(TAG, String.format("Seq not match. E:%d,S:%d", sequence, record.type));

                int expectedOffset;
                // Types run 0..179, so a smaller type means the counter wrapped. With sequence 178
                // and type 2 the offset is 180 - 178 + 2 = 4, which covers the missing types 178,
                // 179, 0 and 1.
                if (record.type >= sequence) {
                    expectedOffset = record.type - sequence;
                } else {
                    expectedOffset = 180 - sequence + record.type - 1 + 1;
                }

                // Gap filling repeats the last real value 6 times per missing packet for at most
                // 10 packets (60 samples), into both the measurement and the detector. The filler
                // carries the previous packet's pressure because pressure is only updated below.
                if (expectedOffset > 0) {
                    int limit = expectedOffset > 10 ? 10 : expectedOffset;
                    for (int i = 0; i < limit; i++) {
                        for (int j = 0; j < 6; j++) {
                            measurement.addSample(lastPulse, pressure);
                            detector.addSample(lastPulse);
                        }
                    }
                }
            }
            // Resynchronises to the received type so the increment below expects the packet after
            // it.
            sequence = record.type;
        }

        // Advances to the next expected type, wrapping 179 to 0 to match the 180 used for the wrap
        // offset.
        sequence++;
        if (sequence > 179) {
            sequence = 0;
        }

        // Pressure is updated only after gap padding, so padded samples carry the previous
        // packet's status.
        pressure = record.status;

        int result = -1; // 返回值初始設為 -1
        for (int value : record.values) {
            // Values of 9999 or more are stored as 9999 in the measurement, the detector and
            // lastPulse alike.
            if (value >= 9999) {
                value = 9999; // 限制最大值為 9999
            }

            measurement.addSample(value, pressure);

            // Real samples reach the detector only while config.inflated is set. The measurement
            // receives them either way.
            if (config.inflated) {
                int detectedIndex = detector.addSample(value);
                // Only non-negative returns count as detections; a later detection in the same
                // packet overwrites an earlier one, along with peakLength.
                if (detectedIndex >= 0) {
                    this.peakLength = detector.peakLength;
                    result = detectedIndex;
                }
            }

            lastPulse = value; // 更新最後的脈搏值
        }

        return result; // 回傳最終結果
    }


    //将所有数据归零
    public void reset() {
        this.calculated = false;
        this.sumPulse = 0;
        this.countPulse = 0;
        this.sumSpeed = 0;
        this.countSpeed = 0;
        this.sumRate = 0;
        this.countRate = 0;
        this.sumTempo = 0;
        this.countTempo = 0;
        this.maxPulseRaw = 0;
        this.minPulseRaw = 99999;
        this.maxSpeedRaw = 0;
        this.minSpeedRaw = 99999;
        this.maxTempoRaw = 0;
        this.minTempoRaw = 99999;
        this.maxRateRaw = 0;
        this.minRateRaw = 99999;
        this.avgPulse = 0.0d;
        this.maxPulse = 0.0d;
        this.minPulse = 0.0d;
        this.variation = 0.0d;
        this.avgSpeed = 0.0d;
        this.maxSpeed = 0.0d;
        this.minSpeed = 0.0d;
        this.avgInterval = 0.0d;
        this.maxInterval = 0.0d;
        this.minInterval = 0.0d;
        this.avgTempo = 0.0d;
        this.maxTempo = 0.0d;
        this.minTempo = 0.0d;
        this.userId = 0;
        this.systolic = 0;
        this.diastolic = 0;
        this.pulseRate = 0;
        this.peakLength = 0;
        this.timestamp = 0;
        this.startTime = 0;
        this.lastPacketTime = 0;
        this.sequence = 0;
        this.counter = 0;
        this.sampleFlag = 0;
        this.pressure = 0;
        this.packets.clear();
        this.beats.clear();
        this.measurement.reset();
        this.detector.reset();
        this.enabled = false;
        this.completed = false;
        this.lastPulse = 0;
        this.pulseList.clear();
    }

    public void setMaxPulse(double maxPulse) {
        this.maxPulse = maxPulse;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    /**
     * Call once per session after the beats are queued; beats are not cleared here, so a second
     * call without reset feeds the same beats into the sums again.
     */
    public void calculateAverages() {
        filterPulses(); // 过滤脉搏

        // 计算平均脉搏
        if (this.countPulse != 0) {
            this.avgPulse = (((double) (this.sumPulse / this.countPulse)) * 5.555555555555555d);
        }
        // 计算平均速度
        if (this.countSpeed != 0) {
            this.avgInterval = (((double) (this.sumSpeed / this.countSpeed)) * 5.555555555555555d);
        }
        // 计算平均频率
        if (this.countRate != 0) {
            // Averages keep their earlier value when their count is 0, which after reset means 0.
            this.avgSpeed = (((double) (this.sumRate / this.countRate)) * 5.555555555555555d);
        }
        // 计算平均拍频
        if (this.countTempo != 0) {
            this.avgTempo = (((double) (this.sumTempo / this.countTempo)) * 5.555555555555555d);
        }
        // 计算最大最小脉搏
        if (this.avgPulse == 0.0d) {
            this.maxPulse = 0.0d;
            this.minPulse = 0.0d;
        } else {
            this.maxPulse = ((double) this.maxPulseRaw) * 5.555555555555555d;
            this.minPulse = ((double) this.minPulseRaw) * 5.555555555555555d;
        }
        // 计算最大最小速度
        if (this.avgInterval == 0.0d) {
            this.maxInterval = 0.0d;
            this.minInterval = 0.0d;
        } else {
            this.maxInterval = ((double) this.maxSpeedRaw) * 5.555555555555555d;
            this.minInterval = ((double) this.minSpeedRaw) * 5.555555555555555d;
        }
        // 计算最大最小频率
        if (this.avgSpeed == 0.0d) {
            this.maxSpeed = 0.0d;
            this.minSpeed = 0.0d;
        } else {
            this.maxSpeed = ((double) this.maxRateRaw) * 5.555555555555555d;
            this.minSpeed = ((double) this.minRateRaw) * 5.555555555555555d;
        }
        // 计算最大最小拍频
        if (this.avgTempo == 0.0d) {
            this.maxTempo = 0.0d;
            this.minTempo = 0.0d;
        } else {
            this.maxTempo = ((double) this.maxTempoRaw) * 5.555555555555555d;
            this.minTempo = ((double) this.minTempoRaw) * 5.555555555555555d;
        }
        // 计算脉搏变动
        double sum = 0.0d;
        double avg = getAvgPulse();
        // Skipped when there are no pulses or the average is 0, so variation keeps its earlier
        // value and the division below never sees 0.
        if (!(this.countPulse == 0 || avg == 0.0d)) {
            Iterator<Integer> it = this.pulseList.iterator();
            while (it.hasNext()) {
                sum += Math.pow((it.next().intValue()*5.555555555555555d) - avg, 2.0d);
            }
            // Population standard deviation of the scaled pulses as a percent of the average.
            // Scaled pulses of 100 and 110 around 105 give a sum of 50, sqrt(50 / 2) = 5, and 5 /
            // 105 × 100 ≈ 4.76.
            this.variation = (Math.sqrt(sum / ((double) this.pulseList.size())) / avg) * 100.0d;
        }
        String s = String.format("Valid Count P:%d, AS:%d, ST:%d, SR:%d",
                new Object[]{Integer.valueOf(this.countPulse),
                        Integer.valueOf(this.countRate),
                        Integer.valueOf(this.countTempo),
                        Integer.valueOf(this.countSpeed)});
        CommonUtils.logError(TAG, s);
    }


    public void setMinPulse(double minPulse) {
        this.minPulse = minPulse;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public double getAvgInterval() {
        return this.avgInterval;
    }

    public void setVariation(double variation) {
        this.variation = variation;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public double getAvgPulse() {
        return this.avgPulse;
    }

    public void setAvgInterval(double avgInterval) {
        this.avgInterval = avgInterval;
    }

    /**
     * Pulses feed the sum, count, raw extremes and pulseList together; the extremes stay unscaled
     * until calculateAverages multiplies them.
     */
    public void addPulse(int pulse) {
        this.countPulse++;
        this.sumPulse += pulse;
        if (pulse > this.maxPulseRaw) {
            this.maxPulseRaw = pulse;
        }
        if (pulse < this.minPulseRaw) {
            this.minPulseRaw = pulse;
        }
        this.pulseList.add(Integer.valueOf(pulse));
    }

    public double getAvgSpeed() {
        return this.avgSpeed;
    }

    public void setAvgTempo(double avgTempo) {
        this.avgTempo = avgTempo;
    }

    //添加新的速率
    public void addSpeed(int speed) {
        this.countSpeed++;
        this.sumSpeed += speed;
        if (speed > this.maxSpeedRaw) {
            this.maxSpeedRaw = speed;
        }
        if (speed < this.minSpeedRaw) {
            this.minSpeedRaw = speed;
        }
    }

    public double getAvgTempo() {
        return this.avgTempo;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    /**
     * Only feeds the sums behind avgSpeed, minSpeed and maxSpeed in calculateAverages.
     */
    public void addRate(int rate) {
        this.countRate++;
        this.sumRate += rate;
        if (rate > this.maxRateRaw) {
            this.maxRateRaw = rate;
        }
        if (rate < this.minRateRaw) {
            this.minRateRaw = rate;
        }
    }

    public double getMaxPulse() {
        return this.maxPulse;
    }

    public void setMaxInterval(double maxInterval) {
        this.maxInterval = maxInterval;
    }

    /**
     * Only feeds the sums behind avgTempo, minTempo and maxTempo in calculateAverages.
     */
    public void addTempo(int tempo) {
        this.countTempo++;
        this.sumTempo += tempo;
        if (tempo > this.maxTempoRaw) {
            this.maxTempoRaw = tempo;
        }
        if (tempo < this.minTempoRaw) {
            this.minTempoRaw = tempo;
        }
    }

    public double getMinPulse() {
        return this.minPulse;
    }

    public void setMinInterval(double minInterval) {
        this.minInterval = minInterval;
    }

    public double getVariation() {
        return this.variation;
    }

    public void setMaxTempo(double maxTempo) {
        this.maxTempo = maxTempo;
    }

    public double getMaxInterval() {
        return this.maxInterval;
    }

    public void setMinTempo(double minTempo) {
        this.minTempo = minTempo;
    }

    public double getMinInterval() {
        return this.minInterval;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getMaxTempo() {
        return this.maxTempo;
    }

    public void setMinSpeed(double minSpeed) {
        this.minSpeed = minSpeed;
    }

    public double getMinTempo() {
        return this.minTempo;
    }

    public double getMaxSpeed() {
        return this.maxSpeed;
    }

    public double getMinSpeed() {
        return this.minSpeed;
    }

    public int getSystolic() {
        return this.systolic;
    }

    public int getDiastolic() {
        return this.diastolic;
    }

    public int getPulseRate() {
        return this.pulseRate;
    }

    //获取压缩后的原始数据json
    public byte[] toBytes() {
        byte[] blob = null;
        try {
            String json = mapper.writeValueAsString(this.measurement);
            byte[] rawdata = json.getBytes("UTF8");
            blob = CommonUtils.gzipCompress(rawdata);
        } catch (Exception e) {
            CommonUtils.logError(TAG, "Get Raw data Json:" + e.toString());
        }
        return blob;
    }
    public int getUserId() {
        return this.userId;
    }

    public void markLastRecord() {
        // Points peakIndex at the last entry in indexes; with an empty list it becomes -1.
        this.measurement.peakIndex = this.measurement.indexes.size()-1;
    }

}
