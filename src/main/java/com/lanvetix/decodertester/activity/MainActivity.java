/*
 * Portrait launcher screen whose button opens AcsPlayerActivity for a result. Whenever that screen
 * returns, with any request or result code, it shows the StatsCollector report rendered from HTML.
 */
package com.lanvetix.decodertester.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvetix.decodertester.R;
import com.lanvetix.decodertester.stats.StatsCollector;

/***
 * 主界面
 */

public class MainActivity extends AppCompatActivity {
    private Button   checkButton;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.checkButton = (Button)findViewById(R.id.btn_check);
        this.resultView = (TextView)findViewById(R.id.tv_info);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AcsPlayerActivity.class);
                // The request code is not checked later; onActivityResult refreshes the report for
                // any returning result.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //垂直显示界面
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read only after the player screen has closed, so it shows the figures collected up to
        // then.
        String info = StatsCollector.getInstance().getReport();
        this.resultView.setText(Html.fromHtml(info));
    }
}
