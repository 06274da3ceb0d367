/*
 * Holds the main layout's views, each looked up once by id when the binding is built. The
 * constructor is private, so inflate is the only way to get one: it inflates activity_main without
 * a parent and casts its root to LinearLayout.
 */
package com.norletor.ink2textrepair.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.norletor.ink2textrepair.R

/**
 * Written by hand: what view binding would generate from res/layout/activity_main.xml, which no
 * Gradle build generates here.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {

    /**
     * Each lookup runs in the constructor, and !! throws there if the id is absent, so a
     * mismatched layout fails at inflate time.
     */
    val checkButton: Button = root.findViewById<Button>(R.id.check_button)!!
    val repairButton: Button = root.findViewById<Button>(R.id.repair_button)!!
    val fileListScrollView: ScrollView = root.findViewById<ScrollView>(R.id.file_list_scroll_view)!!
    val fileListView: LinearLayout = root.findViewById<LinearLayout>(R.id.file_list_view)!!
    val errorTextView: TextView = root.findViewById<TextView>(R.id.error_text_view)!!

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
