/*
 * Abstract DashboardActivity base that also takes on the list item click listener interface.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
