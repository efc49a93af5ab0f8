package com.calnovia.toucher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of apps for the picker: icon, label and the package name in app_paackage, which Applist
 * reads back on a click. The filter keeps the apps whose label contains the typed text.
 */
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
	private final List<ApplicationInfo> allApps;
	private final PackageManager packageManager;
	private final int rowLayout;

	public ApplicationAdapter(Context context, int rowLayout, List<ApplicationInfo> apps) {
		super(context, rowLayout, apps);
		this.rowLayout = rowLayout;
		this.allApps = new ArrayList<ApplicationInfo>(apps);
		this.packageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		}
		ApplicationInfo info = getItem(position);
		((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(packageManager));
		((TextView) row.findViewById(R.id.app_name)).setText(info.loadLabel(packageManager));
		((TextView) row.findViewById(R.id.app_paackage)).setText(info.packageName);
		return row;
	}

	private Filter labelFilter;

	// made on first use, on the main thread: Applist builds the adapter on a background thread,
	// and a Filter needs a looper when it is made
	@Override
	public Filter getFilter() {
		if (labelFilter == null) {
			labelFilter = new LabelFilter();
		}
		return labelFilter;
	}

	private class LabelFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
			List<ApplicationInfo> matches = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo info : allApps) {
				if (info.loadLabel(packageManager).toString().toLowerCase(Locale.getDefault()).contains(text)) {
					matches.add(info);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			clear();
			addAll((List<ApplicationInfo>) results.values);
		}
	}
}
