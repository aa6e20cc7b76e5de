/*
 * Finds pulse peaks in a stream of integer samples by comparing each value with a 20-sample and a
 * 300-sample moving average in a small state machine driven by addSample. A rise above both
 * averages opens a peak search, and a drop below the short average ends it. The peak is kept if
 * ten samples later the signal has fallen at least 20 from the maximum. Each kept peak goes into a
 * list that findBestPeak scans for evenly spaced peaks, returning one with its interval length.
 * Samples and both averages are stored in parallel lists that getWindow copies out, and reset
 * clears all of this state.
 */
package com.velvetia.goodhealthbpm;

import com.velvetia.ble.CommonUtils;
import com.velvetia.crash.MovingAverage;
import java.util.ArrayList;

public class PeakDetector2 {
    private static final String TAG = PeakDetector2.class.getSimpleName();
    private ArrayList<Integer> samples = new ArrayList<Integer>();
    private ArrayList<Double> shortAverages = new ArrayList<Double>();
    private ArrayList<Double> longAverages = new ArrayList<Double>();
    private double shortAverage=0, longAverage=0;
    private int sampleCount = 0;
    private MovingAverage shortFilter = new MovingAverage(20);
    private MovingAverage longFilter = new MovingAverage(300);
    private int minValue=Integer.MAX_VALUE, maxValue=Integer.MIN_VALUE, prevMax=Integer.MIN_VALUE;
    private double maxDiffAverage=0;
    private int sampleIndex=0, maxIndex=0;
    private int counter = 0;
    /**
     * Interval length of the peak last returned by addSample.
     */
    public int peakLength=0;
    private int pendingCount = 0;
    private int pendingIndex = 0;
    
    // CONST Values
    private static final int MIN_RANGE = 5;
    /**
     * Bounds, in samples, on the spacing between candidate peaks that findBestPeak accepts.
     */
    private static final int MAX_LEN = 432;
    private static final int MIN_LEN = 51;
    class Peak {
    	public int height;
    	public int index;
    	public int length;
    	public int slope;
    	public Peak(int h, int idx, int sl) {
    		this.height = h;
    		this.index = idx;
    		this.slope = sl;
    	}
    }
    private ArrayList<IntPair> pairs = new ArrayList<IntPair>();
    private ArrayList<Peak> peaks = new ArrayList<Peak>();
    private int lastIndex = -1;
    
    /**
     * Removes the first index entries, walking from the highest position down so the remaining
     * targets do not shift. An index of zero or less removes nothing.
     */
    private void removePeaksBefore(int index) {
    	CommonUtils.logDebug(TAG, "Remove peak:" + index);
    	for(int i=index-1; i>=0; i--) {
    		peaks.remove(i);
    	}
    }
    
    private enum DetectState {
    	FINDING_UPWARD_START,
    	FINDING_UPWARD_MINIMUM,
    	FINDING_PEAK,
    	FINDING_VERIFY,
    	WAIT_STABLE
    }
    private DetectState state = DetectState.FINDING_UPWARD_START;

	public int addSample(int val) {
		int ret = -1;
		
		// Zero samples are dropped before storing, so list positions count only non-zero samples.
		if (val == 0) {
			return ret;
		}
		
		samples.add(val);
		shortFilter.add(val);
		shortAverage = shortFilter.average();
		shortAverages.add(shortAverage);
		longFilter.add(val);
		longAverage = longFilter.average();
		longAverages.add(longAverage);
		sampleIndex += 1;
		
		// While the long average is zero, the sample is stored but detection is skipped.
		if(longAverage == 0) {
			return ret;
		}
	
		double sa = val - shortAverage;
		double la = val - longAverage;
		if(state == DetectState.FINDING_UPWARD_START) {
			// check short average is rise
			if ( sa > MIN_RANGE && la > MIN_RANGE ) {
				state = DetectState.FINDING_PEAK;
				maxValue = Integer.MIN_VALUE;
				maxIndex = 0;
			}
		} else if(state == DetectState.FINDING_PEAK) {
			if (sa < -MIN_RANGE) {
				state = DetectState.FINDING_VERIFY;
				CommonUtils.logDebug(TAG, String.format("Max diff avg:%f", maxDiffAverage));
			} else {
				if (maxValue < val) {
					maxValue = val;
					// sampleIndex was already advanced, so this is val's position in samples,
					// matching getWindow offsets.
					maxIndex = sampleIndex - 1;
					maxDiffAverage = la;
				}
			}
		} else if(state == DetectState.FINDING_VERIFY) {
			// Waits until the current sample is ten positions past the maximum. For example, a
			// maximum of 180 at 100 and a value of 155 at 110 give slope 25, which is kept.
			if(sampleIndex > maxIndex + 10) {
				int verifySlope = maxValue - val;
				CommonUtils.logDebug(TAG, "Slope:"+verifySlope + ", max:" + maxValue + ", maxIx:" + maxIndex);
				if(verifySlope>=20) {
					// Save Peaks
					Peak peak = new Peak(maxValue, maxIndex, verifySlope);
					peaks.add(peak);
					Peak p = findBestPeak();
					if ( p!=null ) {
						ret = p.index;
						this.peakLength = p.length;
					}
				}
				// Searching restarts whether or not the peak was kept.
				state = DetectState.FINDING_UPWARD_START;
			}
		}
		
		return ret;
	}
	public SampleWindow getWindow(int offsetIdx, int count) {
		SampleWindow rt = null;

		// Clamps count to the samples that exist. The result is null for a negative offset or when
		// nothing remains.
		if(samples.size() < offsetIdx + count) {
			count = samples.size() - offsetIdx;
		}
		if (offsetIdx >= 0 && count > 0) {
			rt = new SampleWindow();
			
			ArrayList<Integer> lsample = new ArrayList<Integer>();
			ArrayList<Double> lshortAvg = new ArrayList<Double>();
			ArrayList<Double> llongAvg = new ArrayList<Double>();
			int idx = offsetIdx;
			for(int i=0; i<count; i++) {
				lsample.add(samples.get(idx));
				lshortAvg.add(shortAverages.get(idx));
				llongAvg.add(longAverages.get(idx));
				idx++;
			}
			rt.samples = lsample;
			rt.shortAverages = lshortAvg;
			rt.longAverages = llongAvg;
		}
		
		return rt;
	}
	public void reset() {
		samples.clear();
		shortAverages.clear();
		longAverages.clear();
		shortAverage=0.0; longAverage=0;
		sampleCount = 0;
		
		shortFilter.clear();
		longFilter.clear();
		minValue=Integer.MAX_VALUE;
		maxValue=Integer.MIN_VALUE;
		prevMax=Integer.MIN_VALUE;
		maxDiffAverage=0.0;
		sampleIndex=0; maxIndex=0;
		counter=0; peakLength=0;
		pendingCount = 0;
		pendingIndex = 0;
		
		pairs.clear();
		peaks.clear();
		state = DetectState.FINDING_UPWARD_START;
	}
	/**
	 * Needs at least one stored peak, since it reads the first entry directly. Example with
	 * similar slopes at indices 100, 200, 300, 400 and 500: 200 becomes the anchor, 300 sets
	 * tmpLen to 100, and 400 and 500 match, so the peak at 300 is returned with length 100 and the
	 * entry at 100 is removed.
	 */
	public Peak findBestPeak() {
		Peak t = null;
		// Condition: Mark previous peak as T0, take next peak as T1:
		//            If Peak.T1.Slope > 50% of Peak.T0.Slope, T1 is a potential peak
		//            and the RR length between potential peaks is checked.
		
		int tmpLen = 0;
		int cnt = peaks.size();
		int mc = 0;
		int mmc_bix = -1;

		CommonUtils.logDebug(TAG, "Check Peak Count:"+cnt);
		Peak t0P1 = peaks.get(0);
		Peak t0P2 = null;
		Peak re_check_peak = null;
		int re_check_ix = -1;
		Peak pending = null;
		Peak re_check_peak_p = null;
		Peak match2_peak = null;
		for(int i=1; i<cnt; i++) {
			Peak t1P1 = peaks.get(i);
			CommonUtils.logDebug(TAG, String.format("Check Slope T0:%d, T1:%d, I0:%d, I1:%d, Len:%d", 
					t0P1.slope, t1P1.slope, t0P1.index, t1P1.index, t1P1.index-t0P1.index));
			// A peak is a candidate only if its slope exceeds half that of the peak just before it
			// in the list, whether or not that one was a candidate.
			boolean valid_slope = (t1P1.slope > t0P1.slope * 0.5);
			if ( valid_slope ) {
				// t1P1 is point to potential peak, check RR length is normally
				if(t0P2 == null) {
					t0P2 = t1P1;
				} else if(pending == null) {
					// Re Check min RR Length (fixed, 1st point to potential peak)
					CommonUtils.logDebug(TAG, String.format("Check RRL, P1:%d, P2:%d, Len:%d", t0P2.index, t1P1.index, t1P1.index-t0P2.index));
					if(mc == 0) {
						tmpLen = t1P1.index - t0P2.index;
						if(tmpLen < MIN_LEN) {
							mmc_bix = i;
							CommonUtils.logDebug(TAG, "RR Len too short. skip it. MC:"+mc);
							pending = null;
						} else if(tmpLen>MAX_LEN) {
							removePeaksBefore(i-1);
							break;
						} else {
							CommonUtils.logDebug(TAG, String.format("MC: %d, RR Len: %d, P1 ix:%d", mc, tmpLen, t1P1.index));
							mmc_bix = i;
							t0P2 = t1P1;
							re_check_peak_p = t0P2;
							pending = null;
							mc++;
						}
					} else if (mc <= 2) {
						int rrLen = t1P1.index - t0P2.index;
						// Intervals under 40% of tmpLen or under MIN_LEN are skipped without
						// moving the anchor.
						if (rrLen < tmpLen * 0.4 || rrLen < MIN_LEN) {
							// Peak too close to MC 0 peak
							CommonUtils.logDebug(TAG, "RR Len too short. skip it. MC:"+mc);
							pending = null;
						} else if(rrLen > MAX_LEN) {
							// over Max Length for 2nd Peak. no reason to continue.
							CommonUtils.logDebug(TAG, "Over Max RR. ---Re-Search---");
							removePeaksBefore(mmc_bix-1);
							break;
						} else if (rrLen > tmpLen * 1.8) {
							if (mc == 1) {
								tmpLen += rrLen;
								CommonUtils.logDebug(TAG, "Over tmpLen, Match 1, Re-Set tmpLen");
								re_check_peak_p = t1P1;
								mmc_bix = i;
							} else if (mc == 2) {
								tmpLen += (match2_peak.index - re_check_peak_p.index);
								CommonUtils.logDebug(TAG, "Over tmpLen, Match 2, Re-Set check point..");
								CommonUtils.logDebug(TAG, String.format("New tmpLen:%d, ", tmpLen));
								re_check_peak = t1P1;
								mmc_bix = re_check_ix;
								re_check_ix = i;
								re_check_peak_p = match2_peak;
							}
							pending = null;
							t0P2 = t1P1;		
						} else {
							mc++;
							if (mc!=2) {
								re_check_peak.length = tmpLen;
								CommonUtils.logDebug(TAG, "Found Valid Peak: ix:"+re_check_peak.index+", slope:"+re_check_peak.slope+", Len:"+re_check_peak.length);
								removePeaksBefore(mmc_bix-1);
								t = re_check_peak;
								break;
							} else {
								CommonUtils.logDebug(TAG, "Match 2, keep search next.");
								match2_peak = t1P1;
								re_check_peak = t0P2;
								re_check_ix = i;
								pending = null;
								t0P2 = match2_peak;
							}
						}
					} else {
						pending = t1P1;
					}
				}
			}
			t0P1 = t1P1;
		}
		
		// When nothing is found, the oldest peak is dropped once ten or more have gathered.
		if (t == null && peaks.size()>=10) {
			peaks.remove(0);
		}
		return t;
	}
}
