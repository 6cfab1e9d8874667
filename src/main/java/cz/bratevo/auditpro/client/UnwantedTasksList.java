package cz.bratevo.auditpro.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/*
 * The process names the monitoring leaves out, kept in prefs MON
 */
public class UnwantedTasksList extends Activity {

	private ArrayList<String> alUnwanted;
	private ArrayAdapter<String> aaUnwanted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unwanted_tasks_list);

		alUnwanted = new ArrayList<String>(getSharedPreferences("MON", Context.MODE_MULTI_PROCESS)
				.getStringSet("UNWANTED", new HashSet<String>()));
		Collections.sort(alUnwanted);
		aaUnwanted = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, alUnwanted);

		ListView lvUnwanted = (ListView) findViewById(R.id.lvUnwanted);
		lvUnwanted.setAdapter(aaUnwanted);
		// A tap removes the name
		lvUnwanted.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alUnwanted.remove(position);
				saveUnwanted();
			}
		});
	}

	public void btAddUnwanted_clicked(final View view) {
		EditText etUnwanted = (EditText) findViewById(R.id.etUnwanted);
		String sName = etUnwanted.getText().toString().trim();
		if (!sName.equals("") && !alUnwanted.contains(sName)) {
			alUnwanted.add(sName);
			etUnwanted.setText("");
			saveUnwanted();
		}
	}

	private void saveUnwanted() {
		aaUnwanted.notifyDataSetChanged();
		Editor editor = getSharedPreferences("MON", Context.MODE_MULTI_PROCESS).edit();
		editor.putStringSet("UNWANTED", new HashSet<String>(alUnwanted));
		editor.commit();
	}
}
