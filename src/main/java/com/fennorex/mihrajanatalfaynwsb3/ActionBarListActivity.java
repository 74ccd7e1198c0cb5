/*
 * Abstract activity base that adds the list item click listener interface to AndromoActivity.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
