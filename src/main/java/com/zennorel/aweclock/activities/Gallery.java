/*
 * Shows a three-column grid of clock designs read once from the Firebase Realtime Database
 * "gallery" node. onCreate wires the close button and the grid, then downloadClocks opens a
 * spinner and runs a single query for entries whose enable_clock is true. The callback rebuilds
 * the shared datas list from each returned child, reverses it and hands it to a new
 * RecyclerViewAdapter through fillRecyclerView, then closes the spinner. A cancelled query closes
 * the spinner and shows a retry toast instead.
 */
package com.zennorel.aweclock.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.adapters.RecyclerViewAdapter;
import com.zennorel.aweclock.models.ShareData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Gallery extends Activity {
    private ImageButton ibtn_close;
    GridLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    RecyclerViewAdapter mAdapter;
    /**
     * The adapter is given this same list object, so it is only filled and reordered before
     * fillRecyclerView runs.
     */
    private List<ShareData> datas = new ArrayList<ShareData>();
    private DatabaseReference mDatabase;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ibtn_close = (ImageButton) findViewById(R.id.gallery_ibtn_close);
        ibtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.gallery_rv);
        mLayoutManager = new GridLayoutManager(Gallery.this, 3);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Keeps up to 25 off-screen item views bound so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(25);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        downloadClocks();
    }
    private void downloadClocks(){
        showLoadDialog();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Matches children of "gallery" whose enable_clock child equals true; every match has the
        // same value, so results come back ordered by key.
        Query queryCode = mDatabase.child("gallery").orderByChild("enable_clock").equalTo(true);
        // A single-value listener fires once and is then removed, so later database changes do not
        // refresh the grid.
        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so a repeated callback cannot add the same entries twice.
                datas.clear();
                for(DataSnapshot postSnapshot : dataSnapshot.getChildren()){
                    boolean enable = (boolean)postSnapshot.child("enable_clock").getValue();
                    String url = postSnapshot.child("url").getValue().toString();
                    String url_thumb = postSnapshot.child("url_thumb").getValue().toString();
                    String hand_type = postSnapshot.child("hand_type").getValue().toString();
                    String hand_size = postSnapshot.child("hand_size").getValue().toString();
                    String key4 = postSnapshot.child("key4").getValue().toString();
                    // download_count arrives as any type and is converted through its string form,
                    // so a value such as "12" parses to 12 and a non-numeric one throws
                    // NumberFormatException.
                    int download_count = Integer.parseInt(postSnapshot.child("download_count").getValue().toString());
                    datas.add(new ShareData(enable,url,url_thumb,hand_type,hand_size,key4,download_count));
                }
                // Reversing puts the children with the last keys at the top of the grid.
                Collections.reverse(datas);
                fillRecyclerView();
                progressDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(Gallery.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void fillRecyclerView(){
        mAdapter = new RecyclerViewAdapter(Gallery.this, datas);
        mRecyclerView.setAdapter(mAdapter);
    }
    @Override
    protected void onDestroy() {
        // The dialog is always created in onCreate through downloadClocks, so it exists here and
        // is dismissed before the window goes away.
        progressDialog.dismiss();
        super.onDestroy();
    }
    private void showLoadDialog(){
        // Each call builds a new dialog and replaces the field, so only the latest one can be
        // dismissed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
}
