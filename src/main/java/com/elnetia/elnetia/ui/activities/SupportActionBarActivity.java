package com.elnetia.elnetia.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * classe de base des activités utilisant l'action bar de support
 */
public class SupportActionBarActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
