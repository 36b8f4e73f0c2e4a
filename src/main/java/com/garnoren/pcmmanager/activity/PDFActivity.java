/*
 * Displays a PDF bundled in the app's assets under the toolbar, with an up button. The starting
 * intent supplies "pdf_name" as the title and "pdf" as the asset name without its extension.
 * ".pdf" is appended, so "pdf" = "manual" loads the asset "manual.pdf". DefaultScrollHandle adds a
 * draggable page handle.
 */
package com.garnoren.pcmmanager.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.garnoren.pcmmanager.R;

public class PDFActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("pdf_name"));

        PDFView pdfView = findViewById(R.id.pdf_view);
        pdfView.fromAsset(getIntent().getStringExtra("pdf") + ".pdf")
                .scrollHandle(new DefaultScrollHandle(this))
                .load();

    }
}
