/*
 * Shows shared clocks as cards. Each card spins its image while the thumbnail downloads from
 * Firebase Storage, and the spin stops when a matching bitmap arrives. The download button raises
 * the clock's download_count under "gallery" and then constructs SaveSharedClock with the full
 * URL, hand type and parsed hand size. The constructor starts an anonymous Firebase sign-in. Each
 * bind resets the image to the launcher icon and tags it with the thumbnail URL. Only a download
 * whose URL still matches that tag changes the image.
 */
package com.zennorel.aweclock.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.database.SaveSharedClock;
import com.zennorel.aweclock.models.ShareData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.IOException;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
{
    private List<ShareData> datas;
    private Context context;

    public RecyclerViewAdapter(Context context, List<ShareData> datas)
    {
        this.context = context;
        this.datas = datas;
        getAuth();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iv_image;
        public ImageButton ibtn_download;
        /**
         * Built per holder and started on the image in the constructor, so the spin begins before
         * the first bind.
         */
        private RotateAnimation anim;

        public ViewHolder(View itemView) {
            super(itemView);
            this.iv_image = itemView.findViewById(R.id.item_iv_thumb_image);
            this.ibtn_download = itemView.findViewById(R.id.item_iv_btn_download);
            setLoadAnim();
            iv_image.startAnimation(anim);
        }

        public void setLoadAnim()
        {
            // The pivot is the view's centre (0.5 of its own width and height), and each 2000 ms
            // cycle turns 350 degrees at constant speed because of the linear interpolator.
            this.anim = new RotateAnimation(0.0f, 350.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//Setup anim with desired properties
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE); //Repeat animation indefinitely
            anim.setDuration(2000); //Duration per anim cycle, in milliseconds
        }
        public void stopLoadAnim(){
            // Clearing the view's animation halts the spin; the spin is only started in the
            // constructor, so once stopped it stays stopped for that holder.
            iv_image.setAnimation(null);
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View mView = LayoutInflater.from(context).inflate(R.layout.card_view_list, null);
        ViewHolder mViewHolder = new ViewHolder(mView);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        final String url = datas.get(position).getUrl();
        final String url_thumb = datas.get(position).getUrlThumb();
        // The hand size is stored as text and parsed at bind time, e.g. "3" gives 3; text that is
        // not an int throws NumberFormatException here.
        final int hand_size = Integer.valueOf(datas.get(position).getHandSize());
        final String hand_type = datas.get(position).getHandType();

        // A recycled cell shows the placeholder again, and only its own download replaces it.
        holder.iv_image.setImageResource(R.drawable.ic_launcher);
        holder.iv_image.setTag(url_thumb);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        storage.getReferenceFromUrl(url_thumb).getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The tag check keeps a stale download from replacing the image or stopping the
                // spin of a cell now showing another clock.
                if (!url_thumb.equals(holder.iv_image.getTag())) return;
                Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                holder.iv_image.setImageBitmap(mBitmap);
                holder.stopLoadAnim();
            }
        });

        // The count update is sent before SaveSharedClock is built, so it is raised even when that
        // constructor throws IOException, which is only printed.
        holder.ibtn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String key4 = datas.get(position).getKey4();
                    inc1DownloadCount(key4);
                    new SaveSharedClock(false, context, url, hand_type, hand_size);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like the category item counter but on the "gallery" node: each record whose key4
     * matches gets its count read, parsed and written back plus one.
     */
    private void inc1DownloadCount(String key4) {

        final DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
        final Query queryCode = databaseRef.child("gallery").orderByChild("key4").equalTo(key4);
        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren())
                {
                    // The count must be stored as a value whose text parses as an int.
                    int download_count = Integer.valueOf(postSnapshot.child("download_count").getValue().toString());
                    databaseRef.child("gallery").child(postSnapshot.getKey()).child("download_count").setValue(download_count+1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private FirebaseAuth mAuth;
    /**
     * Starts an anonymous sign-in for this adapter's Storage and database calls without waiting
     * for it to finish.
     */
    private void getAuth(){
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously();

    }

    @Override
    public int getItemCount() { return datas.size(); }
}
