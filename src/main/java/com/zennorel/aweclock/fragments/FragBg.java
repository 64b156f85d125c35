/*
 * Lets the user pick a clock background from three sources. The gallery and camera buttons only
 * forward to the host activity through IntProcess, while the library button opens an in-fragment
 * browser backed by Firebase. That browser lists enabled categories from the Realtime Database
 * with a search field, then shows a three-column grid of the images whose category_key4 matches
 * the tapped category's key4. Tapping an image downloads it from Storage and hands the decoded
 * bitmap back to the host. The two pages share one top bar and one progressDialog field, and each
 * load replaces the list contents and the adapter.
 */
package com.zennorel.aweclock.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.adapters.CategoryAdapter;
import com.zennorel.aweclock.adapters.CategoryItemAdapter;
import com.zennorel.aweclock.interfaces.IntProcess;
import com.zennorel.aweclock.interfaces.OnClickRecyclerViewListener;
import com.zennorel.aweclock.models.BackgroundDataCategory;
import com.zennorel.aweclock.models.BackgroundDataItem;
import com.zennorel.aweclock.utils.CodeResource;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragBg extends Fragment implements OnClickRecyclerViewListener {

    private ImageButton ibtn_close;

    private ShowcaseView showcaseView;

    private ImageView iv_search;

    private EditText et_search_category;

    private Button btn_gallery, btn_camera, btn_library;

    private RelativeLayout rl_cat_page, rl_cat_page_top;

    private ProgressDialog progressDialog;

    private RecyclerView rv_cat_page_category;

    /**
     * Always this fragment; both adapters report taps through it to onClickCagetoryData and
     * onClickItemData.
     */
    private OnClickRecyclerViewListener int_listener_recyclerview;

    /**
     * The host activity, which must implement IntProcess or the cast in onCreateView throws
     * ClassCastException.
     */
    private IntProcess interface_pro;

    private CategoryAdapter mCategoryAdapter;

    private CategoryItemAdapter mCategoryItemAdapter;

    private DatabaseReference mDatabase;

    /**
     * Set from the host activity in onAttach, which runs before onCreateView, so every later use
     * finds it set.
     */
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_kat, container, false);

        interface_pro = (IntProcess) getActivity();
        int_listener_recyclerview = this;

        btn_gallery = (Button) view.findViewById(R.id.frag_kat_ibtn_gallery);
        btn_camera = (Button) view.findViewById(R.id.frag_kat_ibtn_camera);
        btn_library = (Button) view.findViewById(R.id.frag_kat_ibtn_library);//open page
        rv_cat_page_category = (RecyclerView) view.findViewById(R.id.frag_kat_rv_category);//category list

        //RecycleView Category
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        rv_cat_page_category.setHasFixedSize(true);
        rv_cat_page_category.setLayoutManager(mLayoutManager);
        // Keeps up to 25 off-screen rows alive so scrolling back does not rebind them; the item
        // grid below uses the same setting.
        rv_cat_page_category.setItemViewCacheSize(25);
        rv_cat_page_category.setDrawingCacheEnabled(true);
        rv_cat_page_category.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        //RecyclerView End Category

        rl_cat_page = (RelativeLayout) view.findViewById(R.id.frag_kat_page_cat);//category page
        rl_cat_page_top = (RelativeLayout) view.findViewById(R.id.frag_kat_rl1);//category page
        ibtn_close = (ImageButton) view.findViewById(R.id.frag_kat_ibtn_close);
        iv_search = (ImageView) view.findViewById(R.id.frag_kat_ic_search);
        et_search_category = (EditText) view.findViewById(R.id.frag_kat_et_search);//search on recyclerview

        //category item page
        rl_cat_item_page = (RelativeLayout) view.findViewById(R.id.frag_kat_rl_cat_page3);
        rv_cat_item_page_item = (RecyclerView) view.findViewById(R.id.frag_kat_rv_kat3);
        rv_cat_item_page_item.setItemViewCacheSize(25);
        rv_cat_item_page_item.setDrawingCacheEnabled(true);
        rv_cat_item_page_item.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(context, 3);
        rv_cat_item_page_item.setHasFixedSize(true);
        rv_cat_item_page_item.setLayoutManager(mGridLayoutManager);
        //category item page End

        //Declaring triggers
        btn_gallery.setOnClickListener(clk_select_gallery);
        btn_camera.setOnClickListener(clk_select_camera);
        btn_library.setOnClickListener(clk_select_library);
        ibtn_close.setOnClickListener(clk_close_page);
        et_search_category.addTextChangedListener(textWatcher);
        //Event End

        showShowCaseBG();

        return view;
    }

    /**
     * Shows the category list page with the search field and hides the item grid, so a fresh
     * library visit starts on the list even if the grid was left open.
     */
    private void openCategoryPage() {
        rl_cat_page.setVisibility(View.VISIBLE);
        rl_cat_page_top.setVisibility(View.VISIBLE);
        //close page item
        rl_cat_item_page.setVisibility(View.GONE);
        iv_search.setVisibility(View.VISIBLE);
        et_search_category.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list page and the shared top bar; the close button calls closeCategoryItemPage
     * right after it.
     */
    private void closeCategoryPage() {
        rl_cat_page.setVisibility(View.GONE);
        rl_cat_page_top.setVisibility(View.GONE);
    }

    /**
     * Loads every category whose enable_category is true, once, with no live updates. Each
     * matching node must hold name_tr, name_en, thumbnail_url and key4, because each value is read
     * with toString and a missing child would throw.
     */
    private void downloadCategorysInFirebase() {
        showLoadDialog();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        Query queryCode = mDatabase.child("backgrounds").child("categories").orderByChild("enable_category").equalTo(true);
        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first stops a repeated library tap from appending duplicates to the
                // list that the adapter and the search filter share.
                categoryDatas.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String nameTr = postSnapshot.child("name_tr").getValue().toString();
                    String nameEn = postSnapshot.child("name_en").getValue().toString();
                    String urlThumbnails = postSnapshot.child("thumbnail_url").getValue().toString();
                    String k4 = postSnapshot.child("key4").getValue().toString();

                    categoryDatas.add(new BackgroundDataCategory(k4, nameTr, nameEn, urlThumbnails, true));
                }
                // The query returns nodes that tie on enable_category in key order, so the
                // reversal shows categories in descending key order.
                Collections.reverse(categoryDatas);
                fillRecyclerViewWithCategoryDatas();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled query only the spinner closes, and the list keeps its previous
                // contents.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Each call makes a new dialog and overwrites the field, so the callbacks dismiss the one
     * shown by the latest load. Back can cancel this dialog.
     */
    private void showLoadDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void fillRecyclerViewWithCategoryDatas() {
        // A new adapter is built on each load, wrapping the same categoryDatas list object.
        mCategoryAdapter = new CategoryAdapter(context, int_listener_recyclerview, categoryDatas);
        rv_cat_page_category.setAdapter(mCategoryAdapter);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke, so the filter is recomputed from categoryDatas each time
            // rather than from the previous result.
            filterSearchText(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps categories whose English name contains the text, ignoring case; name_tr is not
     * searched. For example, "ni" keeps "Nature" and "Night", and an empty string keeps every
     * category.
     */
    private void filterSearchText(String categoryName) {
        final List<BackgroundDataCategory> temp = new ArrayList<>();

        for (BackgroundDataCategory d : categoryDatas) {
            if (d.getNameEn().toLowerCase().contains(categoryName.toLowerCase())){
                temp.add(d);

            }
        }
        //update recyclerview; before the categories first load there is no list to filter

        if (mCategoryAdapter != null) mCategoryAdapter.updateList(temp);
    }


    /**
     * The close button hides both pages and the keyboard, whichever page is open.
     */
    private View.OnClickListener clk_close_page = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            closeCategoryPage();
            closeCategoryItemPage();
        }
    };

    /**
     * Gallery and camera picking happen entirely in the host activity.
     */
    private View.OnClickListener clk_select_gallery = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setSelectGalleryBackGround();
        }
    };

    private View.OnClickListener clk_select_camera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setSelectCameraBackGround();
        }
    };

    private View.OnClickListener clk_select_library = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();


            // showcaseView is built in onCreateView, so it is set by the time this button can be
            // tapped; hiding it keeps the hint from covering the opened page.
            if (showcaseView.isShowing()){
                showcaseView.hide();
            }

            // The page opens only with a connection; without one, just a toast appears and nothing
            // loads.
            if (CodeResource.checkInternet(context)) {
                openCategoryPage();
                downloadCategorysInFirebase();
            } else {
                Toast.makeText(context, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
            }

        }
    };

    //Category list onClick
    @Override
    public void onClickCagetoryData(String category_k4) {
        // The search field may hold focus and openCategoryItemPage hides it, so the keyboard is
        // closed first.
        closeKeyboard();
        openCategoryItemPage();
        downloadCategoryItemInFirebase(category_k4);
    }

    //Category item page

    private RelativeLayout rl_cat_item_page;
    private RecyclerView rv_cat_item_page_item;
    /**
     * Filled only by downloadCategorysInFirebase and read by the search filter; the category
     * adapter wraps this same object.
     */
    private List<BackgroundDataCategory> categoryDatas = new ArrayList<>();
    /**
     * Filled only by downloadCategoryItemInFirebase for the last tapped category.
     */
    private List<BackgroundDataItem> categoryItemDatas = new ArrayList<>();

    /**
     * The top bar stays visible while the list page and the search controls are hidden, because
     * search applies only to the category list.
     */
    private void openCategoryItemPage() {
        rl_cat_page.setVisibility(View.GONE);
        rl_cat_item_page.setVisibility(View.VISIBLE);
        rl_cat_page_top.setVisibility(View.VISIBLE);
        iv_search.setVisibility(View.GONE);
        et_search_category.setVisibility(View.GONE);

    }

    private void closeCategoryItemPage() {
        rl_cat_item_page.setVisibility(View.GONE);
        rl_cat_page_top.setVisibility(View.GONE);
    }

    /**
     * Loads the images of one category once. Each node must hold background_url, thumbnail_url and
     * key4, plus a download_count whose text parses as an int, or parseInt throws
     * NumberFormatException. For example, a stored 12 gives 12, while 12.0 would throw.
     */
    private void downloadCategoryItemInFirebase(String categoryKey4) {
        showLoadDialog();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        Query queryCode = mDatabase.child("backgrounds").child("images").orderByChild("category_key4").equalTo(categoryKey4);
        queryCode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Cleared so that opening a second category replaces the first category's images
                // instead of adding to them.
                categoryItemDatas.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String photoUrl = postSnapshot.child("background_url").getValue().toString();
                    String photoThumbnailUrl = postSnapshot.child("thumbnail_url").getValue().toString();
                    String k4 = postSnapshot.child("key4").getValue().toString();
                    int downloadCount = Integer.parseInt(postSnapshot.child("download_count").getValue().toString());
                    categoryItemDatas.add(new BackgroundDataItem(photoUrl, photoThumbnailUrl, true,downloadCount, k4, ""));
                }
                Collections.reverse(categoryItemDatas);
                fillRecyclerViewWithCategoryItemDatas();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }



    private void fillRecyclerViewWithCategoryItemDatas() {
        mCategoryItemAdapter = new CategoryItemAdapter(context, int_listener_recyclerview, categoryItemDatas);
        rv_cat_item_page_item.setAdapter(mCategoryItemAdapter);
    }


    //Category item onClick
    @Override
    public void onClickItemData(String photoUrl) {
        closeKeyboard();
        downloadItemBackgoundImage(photoUrl);
    }

    /**
     * Fetches at most 1024 * 1024 = 1,048,576 bytes; a larger image fails the task and shows
     * try_again. On success the item page and top bar close before the host receives the bitmap.
     */
    private void downloadItemBackgoundImage(String photoUrl) {
        showLoadDialog();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference imageRef = storage.getReferenceFromUrl(photoUrl);
        final long ONE_MEGABYTE = 1024 * 1024;
        imageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                progressDialog.dismiss();
                closeCategoryItemPage();

                // decodeByteArray returns null for bytes that are not an image, and that null is
                // passed to the host as is.
                Bitmap backgroundImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                interface_pro.setSelectLibraryBackgound(backgroundImage);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Points a one-time hint at the library button; singleShot with id 7 records that it was
     * shown, so later visits do not display it again. With its button hidden, the hint closes on a
     * touch outside or when the library button is tapped.
     */
    private void showShowCaseBG() {
        showcaseView = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(btn_library))
                .hideOnTouchOutside()
                .setStyle(R.style.ShowcaseThemeShare)
                .singleShot(7)
                .build();
        showcaseView.hideButton();
    }

    /**
     * Uses the window token of whichever view has focus; if nothing is focused, the keyboard is
     * left as it is.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
