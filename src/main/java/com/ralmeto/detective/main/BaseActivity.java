package com.ralmeto.detective.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public class BaseActivity extends AppCompatActivity {
}
