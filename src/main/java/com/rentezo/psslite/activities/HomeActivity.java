package com.rentezo.psslite.activities;

/**
 * Dummy HomeActivity
 */
public class HomeActivity extends MainActivity {
    
    
}
