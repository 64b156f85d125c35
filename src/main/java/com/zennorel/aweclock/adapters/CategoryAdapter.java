/*
 * Shows background categories as rows, each with its English name and a thumbnail fetched from
 * Firebase Storage. Tapping a row passes that category's key4 to the listener given to the
 * constructor. The constructor starts an anonymous Firebase sign-in before any row is bound.
 * updateList swaps in a whole new list and redraws every row. Each bind clears the old thumbnail,
 * tags the view with the URL and starts a download that is applied only while the tag still
 * matches.
 */
package com.zennorel.aweclock.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.interfaces.OnClickRecyclerViewListener;
import com.zennorel.aweclock.models.BackgroundDataCategory;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder>
{
    private List<BackgroundDataCategory> categoryDatas;
    private Context context;
    private OnClickRecyclerViewListener int_listener_recyclerview;

    /**
     * Keeps the given list itself rather than a copy; notifyDataSetChanged makes every visible row
     * rebind.
     */
    public void updateList(List<BackgroundDataCategory> list)
    {
        categoryDatas = list;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView categoryName;
        private ImageView categoryThumbnail;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.item_kat2_tv_title);
            categoryThumbnail = itemView.findViewById(R.id.item_kat2_iv_image);
        }
    }

    public CategoryAdapter(Context context,OnClickRecyclerViewListener int_listener_recyclerview, List<BackgroundDataCategory> categoryDatas)
    {
        this.categoryDatas = categoryDatas;
        this.context = context;
        this.int_listener_recyclerview = int_listener_recyclerview;
        getAuth();
    }

    private FirebaseAuth mAuth;
    /**
     * The sign-in result is not waited for, so binding and Storage downloads can start before it
     * completes.
     */
    private void getAuth(){
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the row root's layout parameters are not resolved against
        // the RecyclerView.
        View mView = LayoutInflater.from(context).inflate(R.layout.item_kat2, null);
        ViewHolder mViewHolder = new ViewHolder(mView);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position)
    {
        final String categoryName = categoryDatas.get(position).getNameEn();
        final String categoryThumbnailUrl = categoryDatas.get(position).getThumbnailUrl();

        viewHolder.categoryName.setText(categoryName);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // key4 is looked up at click time using the position captured when the row was
                // bound.
                String key4 = categoryDatas.get(position).getKey4();
                int_listener_recyclerview.onClickCagetoryData(key4);
            }
        });

        // A recycled row drops its earlier thumbnail, and the tag lets only this row's own
        // download set the new one.
        viewHolder.categoryThumbnail.setImageDrawable(null);
        viewHolder.categoryThumbnail.setTag(categoryThumbnailUrl);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Downloads are capped at 1024 * 1024 = 1,048,576 bytes. A larger file or any other
        // failure has no handler, so the row stays without an image.
        storage.getReferenceFromUrl(categoryThumbnailUrl).getBytes(1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // If the row was rebound to another category before this download finished, the
                // tag no longer matches and the late bytes are dropped.
                if (!categoryThumbnailUrl.equals(viewHolder.categoryThumbnail.getTag())) return;
                // decodeByteArray returns null for bytes it cannot decode, which leaves the
                // ImageView empty.
                Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                viewHolder.categoryThumbnail.setImageBitmap(mBitmap);
            }
        });
    }

    @Override
    public int getItemCount() { return categoryDatas.size();}



}
