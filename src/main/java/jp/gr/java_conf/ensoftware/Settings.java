/*
 * Preference screen that shows each list setting's current choice as its summary. onCreate loads
 * the screen from the pref resource and fills every summary once through DspSummary. From onResume
 * to onPause, a change listener reruns DspSummary on any change, so all eight summaries are
 * rebuilt, not just the changed one. The Get helpers turn stored values into readable labels.
 */
package jp.gr.java_conf.ensoftware;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	int m_nInitFlg = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.pref);
		
		DspSummary();
		m_nInitFlg = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	  // Register the listener
	  getPreferenceScreen().getSharedPreferences()
	    .registerOnSharedPreferenceChangeListener(listener);
	}
	 
	 
	@Override
	protected void onPause() {
		super.onPause();
	  // Unregister the listener
	  getPreferenceScreen().getSharedPreferences()
	    .unregisterOnSharedPreferenceChangeListener(listener);
	}
	 
	 
	/**
	 * Held in a field so that onPause removes the same object that onResume added.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener =
	  new SharedPreferences.OnSharedPreferenceChangeListener() {

	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
	    	DspSummary();
	    }
  
	  };

	/**
	 * Sampling rate, FFT points and peak pick show the raw stored value after a label, with Hz
	 * added to the rate. Coupling and peak-pick spec show only the mapped label, with no prefix.
	 */
	public void DspSummary()
	{
		String strSum;

	  // list_key
	  ListPreference prefs =
	    (ListPreference)getPreferenceScreen().findPreference("list_key");
	  String strData = prefs.getValue();
	  prefs.setSummary(getString(R.string.sampling_rate2) + " " + strData + "Hz");

	  // window_func_key
	  ListPreference prefs2 =
		    (ListPreference)getPreferenceScreen().findPreference("window_func_key");
	  strData = prefs2.getValue();
	  strSum = GetWindowFuncStr(strData);
	  prefs2.setSummary(getString(R.string.window_function2) + " " + strSum);
	  
	  // frequency_axis_key
	  ListPreference prefs3 =
	    (ListPreference)getPreferenceScreen().findPreference("frequency_axis_key");
	  strData = prefs3.getValue();
	  strSum = GetFrequencyAxisStr(strData);
	  prefs3.setSummary(getString(R.string.frequency_axis2) + " " + strSum);

	  // fft_point_key
	  ListPreference prefs4 =
	    (ListPreference)getPreferenceScreen().findPreference("fft_point_key");
	  strData = prefs4.getValue();
	  prefs4.setSummary(getString(R.string.fft_point2) + " " + strData);

	  // graph_key
	  ListPreference prefs5 =
		    (ListPreference)getPreferenceScreen().findPreference("graph_key");
		  strData = prefs5.getValue();
	  strSum = GetGraphType(strData);
	  prefs5.setSummary(getString(R.string.graph_type2) + " " + strSum);

	  // coupling_key
	  ListPreference prefs6 =
		    (ListPreference)getPreferenceScreen().findPreference("coupling_key");
		  strData = prefs6.getValue();
	  strSum = GetCouplingType(strData);
	  prefs6.setSummary(strSum);


	  // peak_pick_key
	  ListPreference prefs7 =
		    (ListPreference)getPreferenceScreen().findPreference("peak_pick_key");
		  strData = prefs7.getValue();
	  prefs7.setSummary(getString(R.string.peak_pick2) + " " + strData);

	  // peak_pick_spec_key
	  ListPreference prefs8 =
		    (ListPreference)getPreferenceScreen().findPreference("peak_pick_spec_key");
		  strData = prefs8.getValue();
	  strSum = GetPeakPickSpecType(strData);
	  prefs8.setSummary(strSum);

	}
	/**
	 * Any value other than "0" or "1" falls to the third label.
	 */
	public String GetPeakPickSpecType(String strData)
	{
		String strSum;

		if (strData.equals("0"))
			strSum = getString(R.string.peak_pick_select0);
		else if (strData.equals("1"))
			strSum = getString(R.string.peak_pick_select1);
		else
			strSum = getString(R.string.peak_pick_select2);

		return strSum;

	}
	/**
	 * Only "0" means AC; any other value shows DC.
	 */
	public String GetCouplingType(String strData)
	{
		String strSum;

		if (strData.equals("0"))
			strSum = getString(R.string.ac_coupling);
		else
			strSum = getString(R.string.dc_coupling);
		return strSum;
	}

	/**
	 * Unmatched values, "0" among them, show both views.
	 */
	public String GetGraphType(String strData)
	{
		String strSum;

		if (strData.equals("1"))
			strSum = "Wave";
		else if (strData.equals("2"))
			strSum = "Spec.";
		else
			strSum = "Wave/Spec.";
		return strSum;
	}

	/**
	 * The numbers match CalcFFT's window constants, HANNING 0 through BOX 4. Any value not listed,
	 * such as "0" or "7", shows HANNING.
	 */
	public String GetWindowFuncStr(String strData)
	{
		String strSum;

		if (strData.equals("1"))
			strSum = "HAMMING";
		else if (strData.equals("2"))
			strSum = "BLACKMAN";
		else if (strData.equals("3"))
			strSum = "TRIANGLE";
		else if (strData.equals("4"))
			strSum = "BOX";
		else
			strSum = "HANNING";
		return strSum;
	}
	/**
	 * Log scale is the default; only "1" switches the label to linear.
	 */
	public String GetFrequencyAxisStr(String strData)
	{
		String strSum;

		strSum = getString(R.string.log_scale);
		if (strData.equals("1"))
			strSum = getString(R.string.linear_scale);
		return strSum;
	}

}
