/*
 * Shows the backgrounds of one category as cards whose thumbnails come from Firebase Storage, with
 * every card's download button hidden. Tapping a card raises the download_count of the matching
 * record under "backgrounds/images". It then passes the card's full background URL to the
 * listener. The constructor starts an anonymous Firebase sign-in. Each bind resets the card to the
 * launcher icon, tags it with the thumbnail URL and applies the downloaded bitmap only while that
 * tag still matches.
 */
package com.zennorel.aweclock.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.interfaces.OnClickRecyclerViewListener;
import com.zennorel.aweclock.models.BackgroundDataItem;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.List;

public class CategoryItemAdapter extends RecyclerView.Adapter<CategoryItemAdapter.ViewHolderItem>
{
    private List<BackgroundDataItem> itemDatas;
    private Context context;
    private OnClickRecyclerViewListener int_listener_recyclerview;

    public static class ViewHolderItem extends RecyclerView.ViewHolder
    {
        private ImageView image;
        private ImageButton download;

        public ViewHolderItem(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_iv_thumb_image);
            download = itemView.findViewById(R.id.item_iv_btn_download);
            // The button is hidden when each holder is created, so the whole card is the click
            // target.
            download.setVisibility(View.GONE);
        }
    }

    public CategoryItemAdapter(Context context,OnClickRecyclerViewListener int_listener_recyclerview, List<BackgroundDataItem> itemDatas)
    {
        this.itemDatas = itemDatas;
        this.context = context;
        this.int_listener_recyclerview = int_listener_recyclerview;
        getAuth();
    }

    private FirebaseAuth mAuth;
    private void getAuth(){
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously();
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int i) {
        View mView = LayoutInflater.from(context).inflate(R.layout.card_view_list, null);
        ViewHolderItem mViewHolder = new ViewHolderItem(mView);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolderItem viewHolderItem, final int position)
    {
        final String ThumbnailUrl = itemDatas.get(position).getThumbnailUrl();
        final String BackgroundUrl = itemDatas.get(position).getBackgroundUrl();

        // BackgroundUrl is captured at bind time, while key4 is read again from the list when the
        // card is clicked.
        viewHolderItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String key4 = itemDatas.get(position).getKey4();
                // The count update is only started here; the listener is called without waiting
                // for it.
                incItemBackgoundDownloadCount(key4);
                int_listener_recyclerview.onClickItemData(BackgroundUrl);
            }
        });






            // A recycled row shows the placeholder again, and only its own download replaces it.
            viewHolderItem.image.setImageResource(R.drawable.ic_launcher);
            viewHolderItem.image.setTag(ThumbnailUrl);
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Same 1,048,576-byte cap. On failure the placeholder stays.
            storage.getReferenceFromUrl(ThumbnailUrl).getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // Drops a late result when the card has since been rebound to another
                    // thumbnail.
                    if (!ThumbnailUrl.equals(viewHolderItem.image.getTag())) return;
                    Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    viewHolderItem.image.setImageBitmap(mBitmap);
                }
            });


    }

    /**
     * Runs a single-value query for records under "backgrounds/images" whose key4 equals the
     * argument. Each matching record, whether there are none, one or several, gets its stored
     * count plus one written back. For example, a stored 7 is written as 8.
     */
    private void incItemBackgoundDownloadCount(String key4) {

        final DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
        final Query queryCode = databaseRef.child("backgrounds").child("images").orderByChild("key4").equalTo(key4);
        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    // The value is read as text and parsed, so a stored number and a numeric
                    // string both work; the record must have a download_count whose text is an
                    // int.
                    int download_count = Integer.valueOf(postSnapshot.child("download_count").getValue().toString());
                    databaseRef.child("backgrounds").child("images").child(postSnapshot.getKey()).child("download_count").setValue(download_count+1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public int getItemCount() { return itemDatas.size(); }
}
