package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Base of the app's dashboard: the top screen, with no parent to return to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
