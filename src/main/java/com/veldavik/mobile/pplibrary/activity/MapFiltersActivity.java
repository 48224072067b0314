/*
 * Fetches map filter sections from the server, shows each one as a bold uppercase label followed
 * by one toggle row per option, and saves every toggle change locally. onCreate starts the fetch.
 * On success each section JSON becomes a MapFilterSection, whose options take their starting
 * enabled state from Utils.loadMapFilterSettings. buildMapFilterSections then runs on the UI
 * thread and adds the views. Each toggle updates its option and rewrites the whole
 * MAP_FILTER_OPTIONS string from mapFilterSections, so that list must stay filled for as long as
 * the toggles exist.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFiltersActivity extends PActivity
{

	// MEMBERS
	private final ArrayList<MapFilterSection>	mapFilterSections	= new ArrayList<>();

	// LISTENERS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_filters);
		setupUI(findViewById(R.id.parent));
		getMapFilters();

	}

	// FUNCTIONS
	private void getMapFilters()
	{


		showSpinner(Strings.get(R.string.loading));

		PRestService.getMapFilters(

				// SUCCESS
				response -> {

					hideSpinner();

					// Build Filter Section Objects
					try
					{
						// A missing "data" key or a malformed section throws here and leads to the
						// error dialog. Sections parsed before the failure stay in
						// mapFilterSections, but no views are built.
						final JSONArray data = response.getJSONArray("data");
						final ArrayList<JSONObject> filterSectionsJSON = JSONUtils.jsonArrayToList(data);

						for (JSONObject filterSectionJSON : filterSectionsJSON)
						{

							mapFilterSections.add(new MapFilterSection(filterSectionJSON));

						}

						// View building is posted to the UI thread, so the views are created there
						// whatever thread runs this callback.
						runOnUiThread(this::buildMapFilterSections);

					}
					catch (JSONException e)
					{

						e.printStackTrace();
						ViewUtils.showAPIErrorDialog();

					}

				},

				// ERROR
				errorCode -> {

					hideSpinner();
					// On a request error nothing is built; only the no-filters label is shown.
					setViewVisibility(findViewById(R.id.noFiltersLabel), true);

				});

	}

	final void buildMapFilterSections()
	{

		final LinearLayout container = findViewById(R.id.filterSectionsContainer);
		final int podding = getResources().getDimensionPixelOffset(R.dimen.form_padding);
		final int verticalSpace = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

		for (MapFilterSection section : mapFilterSections)
		{

			PPTextView sectionLabel = new PPTextView(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				sectionLabel.setTextAppearance(R.style.label_style);
			else sectionLabel.setTextAppearance(this, R.style.label_style);
			sectionLabel.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
			sectionLabel.setText(section.getLabel().toUpperCase());
			container.addView(sectionLabel);

			for (MapFilterOption option : section.getFilterOptions())
			{

				ToggleSetting setting = new ToggleSetting(this);

				// Only the last option of a section gets a bottom margin, and only when there is
				// more than one section. For example, with two sections of three options each, the
				// third row of each section gets podding; with one section every row gets 0.
				// MapFilterOption does not override equals, so this matches that exact last
				// object.
				int bottomMargin = (mapFilterSections.size() > 1 && option.equals($.last(section.getFilterOptions()))) ? podding : 0;
				((RelativeLayout.LayoutParams) setting.getContainerView().getLayoutParams()).setMargins(podding, verticalSpace, 0, bottomMargin);
				setting.getLabelView().setTypeface(ViewUtils.getDefaultTypeFace(this));
				setting.getLabelView().setText(option.getLabel());
				setting.getToggleSwitch().setEnabled(option.isEnabled());
				// Every change saves all sections, not just the toggled option. A JSONException
				// from the save is ignored, so the option keeps its new in-memory state.
				setting.getToggleSwitch().setOnToggleCallback(enabled -> {

					option.setEnabled(enabled);

					try
					{

						saveFilterSettings();

					}
					catch (JSONException e)
					{
					}

				});

				container.addView(setting);

			}

		}

	}

	private void saveFilterSettings() throws JSONException
	{

		JSONArray filterSections = new JSONArray();

		for (MapFilterSection section : mapFilterSections)
		{

			JSONObject filterSection = new JSONObject();
			filterSection.put("name", section.getName());
			JSONArray options = new JSONArray();

			for (MapFilterOption option : section.getFilterOptions())
			{

				JSONObject o = new JSONObject();
				o.put("name", option.getName());
				o.put("enabled", option.isEnabled());
				options.put(o);

			}

			filterSection.put("options", options);
			filterSections.put(filterSection);

		}

		// The stored value is a JSON array of {name, options:[{name, enabled}]}, keyed by section
		// and option names rather than labels.
		AppData.setString("MAP_FILTER_OPTIONS", filterSections.toString());

	}

	// CLASSES
	class MapFilterOption
	{

		private final String	label;
		private final String	name;
		/**
		 * This is the only mutable field; the toggle callback changes it before the settings are
		 * saved.
		 */
		private boolean			enabled;

		MapFilterOption(String label, String name, boolean enabled)
		{

			this.label = label;
			this.name = name;
			this.enabled = enabled;

		}

		public String getLabel()
		{

			return label;

		}

		public String getName()
		{

			return name;

		}

		public boolean isEnabled()
		{

			return enabled;

		}

		public void setEnabled(boolean enabled)
		{

			this.enabled = enabled;

		}

	}

	private class MapFilterSection
	{

		private String								label;
		private String								name;
		private final ArrayList<MapFilterOption>	filterOptions	= new ArrayList<>();

		MapFilterSection(JSONObject section) throws JSONException
		{

			label = section.getString("label");
			name = section.getString("name");

			HashMap<String, HashMap<String, Boolean>> filterSettings = Utils.loadMapFilterSettings();

			for (JSONObject optionData : JSONUtils.jsonArrayToList(section.getJSONArray("options")))
			{

				String optionName = optionData.getString("name");
				// Options default to enabled when no stored value exists for this section and
				// option name.
				boolean enabled = true;

				// When activityParams has tutorialFlow set to true, stored values are skipped and
				// every option starts enabled.
				if (!activityParams.getBoolean("tutorialFlow", false) && filterSettings.containsKey(name) && filterSettings.get(name).containsKey(optionName))
					enabled = filterSettings.get(name).get(optionName);

				filterOptions.add(new MapFilterOption(optionData.getString("label"), optionName, enabled));

			}

		}

		ArrayList<MapFilterOption> getFilterOptions()
		{

			return filterOptions;

		}

		public String getLabel()
		{

			return label;

		}

		public String getName()
		{

			return name;

		}

	}

}
