/*
 * Shows a grid of the image paths passed in the launching Intent and returns the chosen subset to
 * the caller. onCreate reads the "data" path list and the "remind" count and hands both, with the
 * grid and the confirm button, to ChildAdapter. A click on the confirm button packs the adapter's
 * selected items into the result under "dataList" and finishes with RESULT_OK.
 */
package com.example.imagescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends Activity {
    private ChildAdapter adapter;
    private Button btn_ok;
    private List<String> list;
    private GridView mGridView;
    private int remind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_activity);
        this.mGridView = (GridView) findViewById(R.id.child_grid);
        this.btn_ok = (Button) findViewById(R.id.ok_button);
        this.list = getIntent().getStringArrayListExtra("data");
        // A missing "remind" extra yields 0, so the button label then starts as 0/0.
        this.remind = getIntent().getIntExtra("remind", 0);
        this.adapter = new ChildAdapter(this, this.list, this.mGridView, this.btn_ok, this.remind);
        this.mGridView.setAdapter(this.adapter);
        initButton();
    }

    private void initButton() {
        this.btn_ok.setText("完成(0/" + this.remind + ")");
        this.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The cast throws ClassCastException unless getSelectItemsData returns an
                // ArrayList, which is the only type putStringArrayList accepts.
                bundle.putStringArrayList("dataList", (ArrayList<String>) ShowImageActivity.this.adapter.getSelectItemsData());
                intent.putExtras(bundle);
                ShowImageActivity.this.setResult(RESULT_OK, intent);
                ShowImageActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
