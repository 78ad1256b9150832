/*
 * Draws a line chart from the int array passed in the intent extra "data", using
 * DynBPChartCreater.drawChartV1. A restored instance restarts the app and returns before any
 * layout is set.
 */
package net.zenvevan.ifamily;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;

import net.zenvevan.ifamily.util.DynBPChartCreater;
import net.zenvevan.ifamily.util.MyUtil;

public class BPChartActivity extends AppCompatActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				if (savedInstanceState != null) {
						Log.d(getLocalClassName(), "restarted, exiting");
						MyUtil.restartApp(this);
						return;
				}
				setContentView(R.layout.activity_bpchart);
				int[] data = getIntent().getIntArrayExtra("data");
				LineChart chart = findViewById(R.id.chart);
				DynBPChartCreater.drawChartV1(data, chart, this);
		}
}
