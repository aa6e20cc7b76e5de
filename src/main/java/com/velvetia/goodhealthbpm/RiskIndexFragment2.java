/*
 * Shows one page of a stored pulse report inside a paging view, choosing the page by an integer
 * index that is also kept in the fragment arguments. onCreateView turns the index into a layout
 * name, inflates that layout once per instance, and fills it from the report that the shared
 * BleManager holds in shownReport, reading it again on each call. Page 0 shows an overall status,
 * page 1 three summed scores, pages 2 to 4 groups of readings, and pages 5 to 19 each repeat one
 * reading of a group page beside a web description. Every tap target moves the shared viewPager to
 * a fixed page number, and four color methods map scores onto chained ColorGradient bands for the
 * circle fills.
 */
package com.velvetia.goodhealthbpm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvetia.ble.BleManager;
import com.velvetia.ble.PulseRecorder;
import com.velvetia.ble.CommonUtils;
import com.velvetia.crash.ColorGradient;
import com.github.pavlospt.CircleView;

/**
 * Values are written into the views only inside onCreateView, so a page shows whatever shownReport
 * held when its view was last created or rebound.
 */
public class RiskIndexFragment2 extends android.support.v4.app.Fragment {
    private static final String TAG = RiskIndexFragment2.class.getSimpleName();
    /**
     * Page this instance shows. The index constructor sets it, and onCreateView replaces it from
     * the arguments whenever arguments exist. Values with no case in the switch (0, or any other
     * number whose layout exists) take the overview branch.
     */
    public int pageIndex = 0;
    /**
     * Fetched once when the class loads and shared by every instance, so all pages read the same
     * report and viewPager.
     */
    private static BleManager bleManager = BleManager.getInstance();
    /**
     * Inflated layout kept for as long as this instance lives: later onCreateView calls reuse it
     * and only rebind values and listeners rather than inflating again.
     */
    private ViewGroup rootView;
    public RiskIndexFragment2() {
        // Required empty public constructor
    }

    /**
     * The index is kept in the arguments too, so an instance that a restore rebuilds through the
     * empty constructor shows the same page.
     */
    public RiskIndexFragment2(int index) {
        this();
        this.pageIndex = index;
        // The key "pageIndex" must match the one onCreateView reads back.
        Bundle args = new Bundle();
        args.putInt("pageIndex", index);
        setArguments(args);
    }

    /**
     * Wires the shared parts of a detail page by building resource names from newScreenId. For
     * example, 7 gives web_description_b7, img_forward_7, img_back_7 and txt_title_b7, plus the
     * asset identifier web-7. Forward goes to newScreenId + 1, back to newScreenId - 1, and the
     * title goes to upScreenId, the group page that links to this detail. Each piece is skipped
     * when its id is absent.
     */
    private void bindPageViews(View page, int newScreenId, int upScreenId) {
        String webStringId = String.format("web_description_b%d", newScreenId);
        String forwardStringId = String.format("img_forward_%d", newScreenId);
        String backStringId = String.format("img_back_%d", newScreenId);
        String upStringId = String.format("txt_title_b%d", newScreenId);

        String webString = String.format("web-%d", newScreenId);

        // getIdentifier returns 0 when no resource of that name exists, and the checks below use
        // that to skip a piece. A nonzero id only means the id is declared somewhere in the app,
        // so findViewById can still return null for this page.
        int webId = getResources().getIdentifier(webStringId, "id", getActivity().getPackageName());

        int forwardId = getResources().getIdentifier(forwardStringId, "id", getActivity().getPackageName());
        int backId = getResources().getIdentifier(backStringId, "id", getActivity().getPackageName());
        int upId = getResources().getIdentifier(upStringId, "id", getActivity().getPackageName());

        if (webId != 0) {
            WebView web = (WebView) page.findViewById(webId);
            // Null when the id exists in the app but not in this page's layout.
            if (web != null) {
                // The URL is resolved and loaded on every bind, so a reused rootView still reloads
                // its description.
                String webUrl = resolveUrl(webString);
                web.loadUrl(webUrl);
            }
        }

        if (forwardId != 0) {
            // Targets are plain arithmetic on the screen number: at page 5, back leads to 4, the
            // last group page, and forward leads to 6.
            setPageClickListener(page, forwardId, newScreenId + 1);
        }
        if (backId !=0) {
            setPageClickListener(page, backId, newScreenId - 1);
        }
        if (upId != 0) {
            setPageClickListener(page, upId, upScreenId);
        }
    }

    /**
     * Delegates to CommonUtils with the activity as context, so the fragment must be attached;
     * getActivity() returns null when it is detached.
     */
    private String resolveUrl(String pageIdent) {
        String fileName;

        fileName = CommonUtils.getHtmlAssetUrl(getActivity(), pageIdent);

        return fileName;
    }

    /**
     * Attaches a listener that jumps the shared viewPager to the given page. The parameter
     * pageIndex is the target page and hides the field of the same name; it is not this fragment's
     * own index. A missing view is skipped without error, so a layout may omit any tap target.
     */
    private void setPageClickListener(View page, int clickId, int pageIndex) {
        View element = page.findViewById(clickId);
        if (element != null) {
            element.setOnClickListener(new PageClickListener(pageIndex));
        }
    }

    /**
     * Runs each time the framework needs this fragment's view. Every call re-reads the arguments
     * and the report and rebinds, even when rootView is reused. Returns null, meaning no view,
     * when no layout named fragment_risk_index_page_N exists for the current index.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getArguments() != null) {
            // Arguments take precedence over the field, so an instance rebuilt through the empty
            // constructor after a restore still gets its page.
            pageIndex = getArguments().getInt("pageIndex");
        }
        String fragId = String.format("fragment_risk_index_page_%d", pageIndex);
        // Layouts are found by name at run time: pageIndex 3 resolves fragment_risk_index_page_3,
        // and a missing name yields 0.
        int viewId = getResources().getIdentifier(fragId, "layout", getActivity().getPackageName());
        if (viewId == 0) return null;
        if (rootView == null) {
            // attachToRoot is false because the fragment framework attaches the returned view to
            // the container itself.
            rootView = (ViewGroup) inflater.inflate(viewId, container, false);
        }

        ViewGroup thisView = rootView;

        // Read once per call. Pages 1 to 4 return the bare layout when it is null, with no values
        // or navigation; pages 5 to 19 still bind their navigation without it.
        PulseRecorder report = bleManager.shownReport;
        // Every numbered case returns directly. Only indices without a case fall past the switch
        // into the overview code.
        switch (pageIndex) {
            case 1:
                // Without a report this page returns its bare layout, with no circle values and no
                // tap targets, so its forward and back images do nothing. Pages 2 to 4 behave the
                // same way.
                if (report == null) return thisView;
                // The layout for page 1 must define all six views, because they are used without
                // null checks.
                CircleView riskBlood = (CircleView) thisView.findViewById(R.id.txt_risk_blood_number);
                TextView riskBloodText = (TextView) thisView.findViewById(R.id.txt_risk_blood_detail);
                CircleView riskTime = (CircleView) thisView.findViewById(R.id.txt_risk_time_number);
                TextView riskTimeText = (TextView) thisView.findViewById(R.id.txt_risk_time_detail);
                CircleView riskFreq = (CircleView) thisView.findViewById(R.id.txt_risk_freq_number);
                TextView riskFreqText = (TextView) thisView.findViewById(R.id.txt_risk_freq_detail);

                // Sums A and B both use the systolic scale, with bands 10 points wide, and sum C
                // uses the time scale, with bands 13 points wide. For example, a sum of 15 gives
                // systolicRangeMid.colorAt(5).
                riskBlood.setTitleText(Integer.toString(report.getScoreSumA()));
                riskBlood.setFillColor(systolicColor(report.getScoreSumA()));

                riskTime.setTitleText(Integer.toString(report.getScoreSumB()));
                riskTime.setFillColor(systolicColor(report.getScoreSumB()));

                riskFreq.setTitleText(Integer.toString(report.getScoreSumC()));
                riskFreq.setFillColor(timeColor(report.getScoreSumC()));

                // The detail text and the number circle of each sum open the same group page:
                // blood goes to 2, time to 3 and freq to 4.
                setPageClickListener(thisView, R.id.txt_risk_blood_detail, 2);
                setPageClickListener(thisView, R.id.txt_risk_time_detail, 3);
                setPageClickListener(thisView, R.id.txt_risk_freq_detail, 4);

                setPageClickListener(thisView, R.id.txt_risk_blood_number, 2);
                setPageClickListener(thisView, R.id.txt_risk_time_number, 3);
                setPageClickListener(thisView, R.id.txt_risk_freq_number, 4);

                setPageClickListener(thisView, R.id.img_forward_1, 2);
                // Back from page 1 returns to the overview, page 0.
                setPageClickListener(thisView, R.id.img_back_1, 0);

                return thisView;

            case 2:
                if (report == null) return thisView;
                // Five score circles, each paired with a measured value. Every score here is
                // colored with pressureColor, whose bands are 5 points wide.
                CircleView rbnSys = (CircleView) thisView.findViewById(R.id.txt_rbn_sys);
                TextView measSys = (TextView) thisView.findViewById(R.id.txt_measure_sys);
                CircleView rbnDia = (CircleView) thisView.findViewById(R.id.txt_rbn_dia);
                TextView measDia = (TextView) thisView.findViewById(R.id.txt_measure_dia);
                CircleView rbnMean = (CircleView) thisView.findViewById(R.id.txt_rbn_mean);
                TextView measMean = (TextView) thisView.findViewById(R.id.txt_measure_mean);
                CircleView rbnPP = (CircleView) thisView.findViewById(R.id.txt_rbn_pp);
                TextView measPP = (TextView) thisView.findViewById(R.id.txt_measure_pp);
                CircleView rbnPul = (CircleView) thisView.findViewById(R.id.txt_rbn_pul);
                TextView measPul = (TextView) thisView.findViewById(R.id.txt_measure_pul);

                rbnSys.setTitleText(Integer.toString(report.getSystolicScore()));
                rbnSys.setFillColor(pressureColor(report.getSystolicScore()));
                // Values are whole numbers with the unit appended, so 128 becomes "128 mmHg".
                measSys.setText(Integer.toString(report.getSystolic()) + " mmHg");

                rbnDia.setTitleText(Integer.toString(report.getDiastolicScore()));
                rbnDia.setFillColor(pressureColor(report.getDiastolicScore()));
                measDia.setText(Integer.toString(report.getDiastolic()) + " mmHg");

                rbnMean.setTitleText(Integer.toString(report.getCombinedScore()));
                rbnMean.setFillColor(pressureColor(report.getCombinedScore()));
                measMean.setText(Integer.toString(report.getCombinedValue()) + " mmHg");

                rbnPP.setTitleText(Integer.toString(report.getDeltaScore()));
                rbnPP.setFillColor(pressureColor(report.getDeltaScore()));
                measPP.setText(Integer.toString(report.getValueDelta()) + " mmHg");

                rbnPul.setTitleText(Integer.toString(report.getPulseRateScore()));
                rbnPul.setFillColor(pressureColor(report.getPulseRateScore()));
                measPul.setText(Integer.toString(report.getPulseRate()) + " /min");

                setPageClickListener(thisView, R.id.img_forward_2, 3);
                setPageClickListener(thisView, R.id.img_back_2, 1);

                // Tapping a circle opens its detail page. The order sys, dia, mean, pp, pul maps
                // to pages 5 to 9, which link back up to page 2.
                setPageClickListener(thisView, R.id.txt_rbn_sys, 5);
                setPageClickListener(thisView, R.id.txt_rbn_dia, 6);
                setPageClickListener(thisView, R.id.txt_rbn_mean, 7);
                setPageClickListener(thisView, R.id.txt_rbn_pp, 8);
                setPageClickListener(thisView, R.id.txt_rbn_pul, 9);

                return thisView;

            case 3: {
                if (report == null) return thisView;
                // Same pattern as page 2 for five timing readings, except that each average is
                // cast to int before display.
                CircleView lineis = (CircleView) thisView.findViewById(R.id.txt_rbn_rr);
                TextView lineisText = (TextView) thisView.findViewById(R.id.txt_measure_rr);
                CircleView lines = (CircleView) thisView.findViewById(R.id.txt_rbn_rrv);
                TextView linesText = (TextView) thisView.findViewById(R.id.txt_measure_rrv);
                CircleView line2 = (CircleView) thisView.findViewById(R.id.txt_rbn_as);
                TextView line2Text = (TextView) thisView.findViewById(R.id.txt_measure_as);
                CircleView line3 = (CircleView) thisView.findViewById(R.id.txt_rbn_st);
                TextView line3Text = (TextView) thisView.findViewById(R.id.txt_measure_st);
                CircleView line4 = (CircleView) thisView.findViewById(R.id.txt_rbn_sr);
                TextView line4Text = (TextView) thisView.findViewById(R.id.txt_measure_sr);

                lineis.setTitleText(Integer.toString(report.getAvgPulseScore()));
                lineis.setFillColor(pressureColor(report.getAvgPulseScore()));
                // The int cast drops any fraction, so an average of 812.7 would show as 812 ms.
                lineisText.setText(Integer.toString((int) report.getAvgPulse()) + " ms");

                lines.setTitleText(Integer.toString(report.getVariationScore()));
                lines.setFillColor(pressureColor(report.getVariationScore()));
                linesText.setText(Integer.toString((int) report.getVariation()) + " %");

                line2.setTitleText(Integer.toString(report.getSpeedScore()));
                line2.setFillColor(pressureColor(report.getSpeedScore()));
                line2Text.setText(Integer.toString((int) report.getAvgSpeed()) + " ms");

                line3.setTitleText(Integer.toString(report.getTempoScore()));
                line3.setFillColor(pressureColor(report.getTempoScore()));
                line3Text.setText(Integer.toString((int) report.getAvgTempo()) + " ms");

                line4.setTitleText(Integer.toString(report.getIntervalScore()));
                line4.setFillColor(pressureColor(report.getIntervalScore()));
                line4Text.setText(Integer.toString((int) report.getAvgInterval()) + " ms");

                setPageClickListener(thisView, R.id.img_forward_3, 4);
                setPageClickListener(thisView, R.id.img_back_3, 2);

                // Circles lead to pages 10 to 14 in the order rr, rrv, as, st, sr, and those pages
                // link up to page 3.
                setPageClickListener(thisView, R.id.txt_rbn_rr, 10);
                setPageClickListener(thisView, R.id.txt_rbn_rrv, 11);
                setPageClickListener(thisView, R.id.txt_rbn_as, 12);
                setPageClickListener(thisView, R.id.txt_rbn_st, 13);
                setPageClickListener(thisView, R.id.txt_rbn_sr, 14);

                return thisView;
            }

            case 4: {
                if (report == null) return thisView;
                // Four scored circles plus one unscored text. The displayed numbers come straight
                // from report.measurement fields rather than from getters, and have no unit.
                CircleView index1 = (CircleView) thisView.findViewById(R.id.txt_rbn_i1);
                TextView index1Text = (TextView) thisView.findViewById(R.id.txt_measure_i1);

                CircleView index2 = (CircleView) thisView.findViewById(R.id.txt_rbn_i2);
                TextView index2Text = (TextView) thisView.findViewById(R.id.txt_measure_i2);

                CircleView index3 = (CircleView) thisView.findViewById(R.id.txt_rbn_i3);
                TextView index3Text = (TextView) thisView.findViewById(R.id.txt_measure_i3);

                CircleView indexAf = (CircleView) thisView.findViewById(R.id.txt_rbn_af);
                TextView indexAfText = (TextView) thisView.findViewById(R.id.txt_measure_af);

                TextView heightText = (TextView) thisView.findViewById(R.id.txt_measure_hei);

                index1.setTitleText(Integer.toString(report.getLevelScore()));
                index1.setFillColor(pressureColor(report.getLevelScore()));
                // The measurement fields are shown as plain numbers without units.
                index1Text.setText(Integer.toString(report.measurement.lastIndex));

                index2.setTitleText(Integer.toString(report.getRangeScore()));
                index2.setFillColor(pressureColor(report.getRangeScore()));
                index2Text.setText(Integer.toString(report.measurement.sumValue));

                index3.setTitleText(Integer.toString(report.getSpanScore()));
                index3.setFillColor(pressureColor(report.getSpanScore()));
                index3Text.setText(Integer.toString(report.measurement.averageValue));

                indexAf.setTitleText(Integer.toString(report.getCycleScore()));
                indexAf.setFillColor(pressureColor(report.getCycleScore()));
                indexAfText.setText(Integer.toString(report.measurement.fallingCount));

                // The last text has no score circle of its own and is filled from
                // measurement.firstIndex.
                heightText.setText(Integer.toString(report.measurement.firstIndex));

                setPageClickListener(thisView, R.id.img_forward_4, 5);
                setPageClickListener(thisView, R.id.img_back_4, 3);

                // Circles i1, i2, i3 and af lead to pages 15 to 18, which link up to page 4.
                setPageClickListener(thisView, R.id.txt_rbn_i1, 15);
                setPageClickListener(thisView, R.id.txt_rbn_i2, 16);
                setPageClickListener(thisView, R.id.txt_rbn_i3, 17);
                setPageClickListener(thisView, R.id.txt_rbn_af, 18);
                // The text itself is the tap target to page 19, the one detail page that shows no
                // circle.
                setPageClickListener(thisView, R.id.txt_measure_hei, 19);

                return thisView;
            }

            // Detail pages fill their single reading only when a report exists; bindPageViews
            // runs regardless so description and navigation still work.
            case 5:
                if (report != null) {
                    // Detail pages reuse the view ids of the matching group-page row, so page 5
                    // looks up the same txt_rbn_sys and txt_measure_sys ids as page 2's first row.
                    CircleView blood1 = (CircleView) thisView.findViewById(R.id.txt_rbn_sys);
                    TextView blood1Text = (TextView) thisView.findViewById(R.id.txt_measure_sys);

                    blood1.setTitleText(Integer.toString(report.getSystolicScore()));
                    blood1.setFillColor(pressureColor(report.getSystolicScore()));
                    blood1Text.setText(Integer.toString(report.getSystolic()) + " mmHg");
                }

                // The up link returns to page 2, the group page holding this reading. Pages 6 to 9
                // follow the same pattern.
                bindPageViews(thisView, 5, 2);

                return thisView;

            case 6:
                if (report != null) {
                    CircleView blood2 = (CircleView) thisView.findViewById(R.id.txt_rbn_dia);
                    TextView blood2Text = (TextView) thisView.findViewById(R.id.txt_measure_dia);

                    blood2.setTitleText(Integer.toString(report.getDiastolicScore()));
                    blood2.setFillColor(pressureColor(report.getDiastolicScore()));
                    blood2Text.setText(Integer.toString(report.getDiastolic()) + " mmHg");
                }

                bindPageViews(thisView, 6, 2);

                return thisView;

            case 7:
                if (report != null) {
                    CircleView blood3 = (CircleView) thisView.findViewById(R.id.txt_rbn_mean);
                    TextView blood3Text = (TextView) thisView.findViewById(R.id.txt_measure_mean);

                    blood3.setTitleText(Integer.toString(report.getCombinedScore()));
                    blood3.setFillColor(pressureColor(report.getCombinedScore()));
                    blood3Text.setText(Integer.toString(report.getCombinedValue()) + " mmHg");
                }

                bindPageViews(thisView, 7, 2);

                return thisView;

            case 8:
                if (report != null) {
                    CircleView blood4 = (CircleView) thisView.findViewById(R.id.txt_rbn_pp);
                    TextView blood4Text = (TextView) thisView.findViewById(R.id.txt_measure_pp);

                    blood4.setTitleText(Integer.toString(report.getDeltaScore()));
                    blood4.setFillColor(pressureColor(report.getDeltaScore()));
                    blood4Text.setText(Integer.toString(report.getValueDelta()) + " mmHg");
                }

                bindPageViews(thisView, 8, 2);

                return thisView;

            case 9:
                if (report != null) {
                    CircleView blood5 = (CircleView) thisView.findViewById(R.id.txt_rbn_pul);
                    TextView blood5Text = (TextView) thisView.findViewById(R.id.txt_measure_pul);

                    blood5.setTitleText(Integer.toString(report.getPulseRateScore()));
                    blood5.setFillColor(pressureColor(report.getPulseRateScore()));
                    blood5Text.setText(Integer.toString(report.getPulseRate()) + " /min");
                }

                bindPageViews(thisView, 9, 2);

                return thisView;

            case 10:
                if (report != null) {
                    CircleView line1 = (CircleView) thisView.findViewById(R.id.txt_rbn_rr);
                    TextView line1Text = (TextView) thisView.findViewById(R.id.txt_measure_rr);

                    line1.setTitleText(Integer.toString(report.getAvgPulseScore()));
                    line1.setFillColor(pressureColor(report.getAvgPulseScore()));
                    line1Text.setText(Integer.toString((int) report.getAvgPulse()) + " ms");
                }

                // Timing detail pages 10 to 14 link up to page 3.
                bindPageViews(thisView, 10, 3);

                return thisView;

            case 11:
                if (report != null) {
                    CircleView line2 = (CircleView) thisView.findViewById(R.id.txt_rbn_rrv);
                    TextView line2Text = (TextView) thisView.findViewById(R.id.txt_measure_rrv);

                    line2.setTitleText(Integer.toString(report.getVariationScore()));
                    line2.setFillColor(pressureColor(report.getVariationScore()));
                    line2Text.setText(Integer.toString((int) report.getVariation()) + " %");
                }

                bindPageViews(thisView, 11, 3);

                return thisView;

            case 12:
                if (report != null) {
                    CircleView line3 = (CircleView) thisView.findViewById(R.id.txt_rbn_as);
                    TextView line3Text = (TextView) thisView.findViewById(R.id.txt_measure_as);

                    line3.setTitleText(Integer.toString(report.getSpeedScore()));
                    line3.setFillColor(pressureColor(report.getSpeedScore()));
                    line3Text.setText(Integer.toString((int) report.getAvgSpeed()) + " ms");
                }

                bindPageViews(thisView, 12, 3);

                return thisView;

            case 13:
                if (report != null) {
                    CircleView line4 = (CircleView) thisView.findViewById(R.id.txt_rbn_st);
                    TextView line4Text = (TextView) thisView.findViewById(R.id.txt_measure_st);

                    line4.setTitleText(Integer.toString(report.getTempoScore()));
                    line4.setFillColor(pressureColor(report.getTempoScore()));
                    line4Text.setText(Integer.toString((int) report.getAvgTempo()) + " ms");
                }

                bindPageViews(thisView, 13, 3);

                return thisView;

            case 14:
                if (report != null) {
                    CircleView line5 = (CircleView) thisView.findViewById(R.id.txt_rbn_sr);
                    TextView line5Text = (TextView) thisView.findViewById(R.id.txt_measure_sr);

                    line5.setTitleText(Integer.toString(report.getIntervalScore()));
                    line5.setFillColor(pressureColor(report.getIntervalScore()));
                    line5Text.setText(Integer.toString((int) report.getAvgInterval()) + " ms");
                }

                bindPageViews(thisView, 14, 3);

                return thisView;

            case 15:
                if (report != null) {
                    CircleView index1 = (CircleView) thisView.findViewById(R.id.txt_rbn_i1);
                    TextView index1Text = (TextView) thisView.findViewById(R.id.txt_measure_i1);

                    index1.setTitleText(Integer.toString(report.getLevelScore()));
                    index1.setFillColor(pressureColor(report.getLevelScore()));
                    index1Text.setText(Integer.toString(report.measurement.lastIndex));
                }

                // Pages 15 to 19 link up to page 4.
                bindPageViews(thisView, 15, 4);

                return thisView;

            case 16:
                if (report != null) {
                    CircleView index2 = (CircleView) thisView.findViewById(R.id.txt_rbn_i2);
                    TextView index2Text = (TextView) thisView.findViewById(R.id.txt_measure_i2);

                    index2.setTitleText(Integer.toString(report.getRangeScore()));
                    index2.setFillColor(pressureColor(report.getRangeScore()));
                    index2Text.setText(Integer.toString(report.measurement.sumValue));
                }

                bindPageViews(thisView, 16, 4);

                return thisView;

            case 17:
                if (report != null) {
                    CircleView index3 = (CircleView) thisView.findViewById(R.id.txt_rbn_i3);
                    TextView index3Text = (TextView) thisView.findViewById(R.id.txt_measure_i3);

                    index3.setTitleText(Integer.toString(report.getSpanScore()));
                    index3.setFillColor(pressureColor(report.getSpanScore()));
                    index3Text.setText(Integer.toString(report.measurement.averageValue));
                }

                bindPageViews(thisView, 17, 4);

                return thisView;

            case 18:
                if (report != null) {
                    CircleView indexAf = (CircleView) thisView.findViewById(R.id.txt_rbn_af);
                    TextView indexAfText = (TextView) thisView.findViewById(R.id.txt_measure_af);

                    indexAf.setTitleText(Integer.toString(report.getCycleScore()));
                    indexAf.setFillColor(pressureColor(report.getCycleScore()));
                    indexAfText.setText(Integer.toString(report.measurement.fallingCount));
                }

                bindPageViews(thisView, 18, 4);

                return thisView;

            case 19:
                if (report != null) {
                    // Only the text is filled here; unlike pages 5 to 18, there is no score circle
                    // to color.
                    TextView auxText = (TextView) thisView.findViewById(R.id.txt_measure_hei);

                    auxText.setText(Integer.toString(report.measurement.firstIndex));
                }

                bindPageViews(thisView, 19, 4);

                return thisView;
        }

        // overview page (index 0 and any other index)
        CircleView thisIndex = (CircleView) thisView.findViewById(R.id.txt_risk_index_number);
        // These two views must exist in every layout that reaches this branch, because they are
        // used without null checks.
        TextView thisText = (TextView) thisView.findViewById(R.id.txt_detail);
        // report is tested first, so report.measurement is read only when a report exists. A
        // statusCode of 0 is handled the same as having no report.
        if ((report == null) || (report.measurement.statusCode == 0)) {
            thisIndex.setTitleText("");
            thisText.setVisibility(View.INVISIBLE);

            // Paging is switched on the shared viewPager, so while page 0 shows no status the user
            // cannot swipe away from it. This fragment re-enables paging only in the else branch
            // below.
            if (bleManager.viewPager != null) {
                bleManager.viewPager.setPagingEnabled(false);
            }
        } else {
            if (bleManager.viewPager != null) {
                bleManager.viewPager.setPagingEnabled(true);
            }

            thisIndex.setTitleText(Integer.toString(report.measurement.statusCode));
            // For example, a status of 75 falls in the 70 to 89 band and gets
            // frequencyRangeMidHigh.colorAt(6).
            thisIndex.setFillColor(frequencyColor(report.measurement.statusCode));

            thisText.setVisibility(View.VISIBLE);

            // The detail text becomes a link to page 1 only when a status is shown. When the text
            // is hidden, this call attaches no listener.
            setPageClickListener(thisView, R.id.txt_detail, 1);
        }

        return thisView;
    }

    /**
     * Two 5-step gradients chained together, with the first ending on the value the second starts
     * with, so the bands meet at score 5.
     */
    private ColorGradient pressureRangeLow = new ColorGradient(0x16e01b, 0xdbe01b, 5);
    private ColorGradient pressureRangeHigh = new ColorGradient(0xdbe01b, 0xde1b1b, 5);
    /**
     * Maps a score to a fill color. A score of 0 or less uses step 0 of the low gradient, 1 to 5
     * uses the matching low step, and above 5 uses the high gradient at score minus 5, so 7 gives
     * pressureRangeHigh.colorAt(2). Scores above 10 pass colorAt an index above 5, and
     * ColorGradient decides the result.
     */
    public int pressureColor(int riskPoints) {
        int bgRgb;

        if (riskPoints <= 0) {
            bgRgb = pressureRangeLow.colorAt(0);
        } else if (riskPoints <= 5) {
            bgRgb = pressureRangeLow.colorAt(riskPoints);
        } else {
            bgRgb = pressureRangeHigh.colorAt(riskPoints - 5);
        }
        return bgRgb;
    }

    private ColorGradient systolicRangeLow = new ColorGradient(0x16e01b, 0xdbe01b, 10);
    private ColorGradient systolicRangeMid = new ColorGradient(0xdbe01b, 0xde791b, 10);
    private ColorGradient systolicRangeHigh = new ColorGradient(0xde791b, 0xde1b1b, 10);
    /**
     * Three bands 10 points wide: up to 10 uses low, 11 to 20 uses mid at score minus 10, and
     * above 20 uses high at score minus 20. So 23 gives systolicRangeHigh.colorAt(3), and negative
     * scores are pinned to low step 0.
     */
    public int systolicColor(int riskPoints) {
        int bgRgb;

        if (riskPoints <= 0) {
            bgRgb = systolicRangeLow.colorAt(0);
        } else if (riskPoints <= 10) {
            bgRgb = systolicRangeLow.colorAt(riskPoints);
        } else if (riskPoints <= 20) {
            bgRgb = systolicRangeMid.colorAt(riskPoints - 10);
        } else {
            bgRgb = systolicRangeHigh.colorAt(riskPoints - 20);
        }
        return bgRgb;
    }

    private ColorGradient timeRangeLow = new ColorGradient(0x16e01b, 0xdbe01b, 13);
    private ColorGradient timeRangeMid = new ColorGradient(0xdbe01b, 0xde791b, 13);
    private ColorGradient timeRangeHigh = new ColorGradient(0xde791b, 0xde1b1b, 13);
    /**
     * Same scheme with bands 13 points wide: 1 to 13 uses low, 14 to 26 uses mid, and above 26
     * uses high, so 30 gives timeRangeHigh.colorAt(4).
     */
    public int timeColor(int riskPoints) {
        int bgRgb;

        if (riskPoints <= 0) {
            bgRgb = timeRangeLow.colorAt(0);
        } else if (riskPoints <= 13) {
            bgRgb = timeRangeLow.colorAt(riskPoints);
        } else if (riskPoints <= 26) {
            bgRgb = timeRangeMid.colorAt(riskPoints - 13);
        } else {
            bgRgb = timeRangeHigh.colorAt(riskPoints - 26);
        }
        return bgRgb;
    }

    // stays green up to 49 points, then fades to red
    private ColorGradient frequencyRangeLow = new ColorGradient(0x16e01b, 0x16e01b, 49);
    /**
     * Scores 50 to 69 use this gradient at score minus 49, so 50 maps to step 1 and 69 to step 20.
     */
    private ColorGradient frequencyRangeMid = new ColorGradient(0x16e01b, 0xdbe01b, 20);
    private ColorGradient frequencyRangeMidHigh = new ColorGradient(0xdbe01b, 0xde1b1b, 20);
    private ColorGradient frequencyRangeHigh = new ColorGradient(0xde1b1b, 0xff0000, 10);
    /**
     * Four bands with offsets 0, 49, 69 and 89, so 95 gives frequencyRangeHigh.colorAt(6).
     * Boundary scores land on the last step of the lower band: 69 gives
     * frequencyRangeMid.colorAt(20), not the first step of the next band.
     */
    public int frequencyColor(int riskPoints) {
        int bgRgb;

        if (riskPoints <= 0) {
            bgRgb = frequencyRangeLow.colorAt(0);
        } else if (riskPoints <= 49) {
            bgRgb = frequencyRangeLow.colorAt(riskPoints);
        } else if (riskPoints <= 69) {
            bgRgb = frequencyRangeMid.colorAt(riskPoints - 49);
        } else if (riskPoints <= 89) {
            bgRgb = frequencyRangeMidHigh.colorAt(riskPoints - 69);
        } else {
            bgRgb = frequencyRangeHigh.colorAt(riskPoints - 89);
        }
        return bgRgb;
    }

    /**
     * A non-static inner class, so each listener holds a reference to the fragment that made it.
     * Its target page is fixed when the listener is created.
     */
    class PageClickListener implements View.OnClickListener {
        private int position = 0;

        public PageClickListener(int pos) { position = pos; }

        @Override
        public void onClick(View v) {
            // viewPager is read at click time, so a tap does nothing if BleManager has no pager
            // set at that moment.
            if (bleManager.viewPager != null) {
                bleManager.viewPager.setCurrentItem(position);
            }
        }
    }
}
