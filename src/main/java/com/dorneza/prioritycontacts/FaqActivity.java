/*
 * Shows frequently asked questions in an ExpandableListView, with one question per group and its
 * single answer as the child. setupViews builds the question list and a map from each question to
 * its answers, using two string arrays paired by index. onCreate hands both to
 * ExpandableTextAdapter and adds an expand listener that records the open group in
 * currentExpandedGroup.
 */
package com.dorneza.prioritycontacts;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.dorneza.prioritycontacts.adapters.ExpandableTextAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaqActivity extends AppCompatActivity {

    private ExpandableListView faqListView;
    private ArrayList<String> questions;
    private HashMap<String, List<String>> answersMap;
    /**
     * Position of the group last expanded, or -1 before any group has been opened.
     */
    private Integer currentExpandedGroup = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupViews() {
        Toolbar faqToolbar = findViewById(R.id.toolbarFaq);
        setTitle("FAQ");
        setSupportActionBar(faqToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        faqListView = findViewById(R.id.exListView);

        questions = new ArrayList<>();
        answersMap = new HashMap<>();
        String[] arrayQuestions =  getResources().getStringArray(R.array.exListQuestions);
        String[] arrayAnswers =  getResources().getStringArray(R.array.exListAnswers);

        // Question i pairs with answer i, so the answers array must be at least as long as the
        // questions array or this loop throws. A repeated question text replaces the earlier map
        // entry, so the map holds only the later answer for it.
        for (int i = 0; i < arrayQuestions.length; i++) {
            questions.add(arrayQuestions[i]);
            List<String> answers = new ArrayList<>();
            answers.add(arrayAnswers[i]);
            answersMap.put(questions.get(i), answers);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setupViews();

        ExpandableTextAdapter adapter = new ExpandableTextAdapter(questions, answersMap, FaqActivity.this);
        faqListView.setAdapter(adapter);
        faqListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keep only one answer open at a time
                if(currentExpandedGroup != -1){
                    // Expanding the recorded group again, after the user collapsed it, skips the
                    // collapse so it is not closed right after opening.
                    if (currentExpandedGroup != groupPosition) {
                        faqListView.collapseGroup(currentExpandedGroup);
                    }
                }
                currentExpandedGroup = groupPosition;
            }
        });
    }
}
