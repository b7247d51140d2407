/*
 * Feeds a RecyclerView with the user's records and picks one of five row layouts from each
 * record's MyRecordType. getItemViewType turns the record type into its enum ordinal, and
 * onCreateViewHolder maps that ordinal back to a layout and a holder class. onBindViewHolder then
 * sends the row to bindJpg, bindPdf or bindEnc, which fill the thumbnail and name and connect the
 * row and its popup menu to RowClickListener. The list is held by reference and is replaced only
 * through update, and the adapter never notifies RecyclerView of changes itself.
 */
package com.valdanix.ibb.my_records;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.MyRecordType;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.util.List;

public class MyRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = MyRecordsAdapter.class.getSimpleName();

    private Api api;
    private RowClickListener listener;
    private LayoutInflater inflater;
    private Utils utils;
    private Resources resources;
    private List<MyRecord> list;
    private MyRecordsLayoutListener layoutListener;
    private Context context;

    /**
     * Row callbacks that receive the file and type captured from the bound MyRecord; delete passes
     * only the file.
     */
    public interface RowClickListener {
        void onRowClicked(File file, MyRecordType type);
        void onOptionEmail(File file, MyRecordType type);
        void onOptionDelete(File file);
        void onOptionView(File file, MyRecordType type);
    }

    /**
     * Keeps the given list itself, not a copy, so any change the caller makes to it shows up on
     * the next count, type lookup or bind.
     */
    public MyRecordsAdapter(Api api, Context context, RowClickListener listener, List<MyRecord> list) {
        this.api = api;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.utils = new Utils();
        this.resources = context.getResources();
        this.list = list;
        this.context = context;
    }

    /**
     * View types are enum ordinals produced by getItemViewType, so this method and getItemViewType
     * must cover the same types. An ordinal with no branch here throws RuntimeException.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if (viewType == MyRecordType.jpg.ordinal()) {
            view = inflater.inflate(R.layout.my_records_row, parent, false);
            return new JpgViewHolder(view);
        }
        if (viewType == MyRecordType.pdf.ordinal()) {
            view = inflater.inflate(R.layout.my_records_pdf_row, parent, false);
            return new PdfViewHolder(view);
        }
        // TRICARE and VA share EncViewHolder but inflate separate layouts.
        if (viewType == MyRecordType.TRICARE.ordinal()) {
            view = inflater.inflate(R.layout.my_records_tricare_row, parent, false);
            return new EncViewHolder(view);
        }
        if (viewType == MyRecordType.VA.ordinal()) {
            view = inflater.inflate(R.layout.my_records_va_row, parent, false);
            return new EncViewHolder(view);
        }
        // The empty type reuses JpgViewHolder with the empty-row layout.
        if (viewType == MyRecordType.empty.ordinal()) {
            view = inflater.inflate(R.layout.my_records_empty_row, parent, false);
            return new JpgViewHolder(view);
        }
        throw new RuntimeException("This type is not implemented");
    }

    /**
     * Each cast holds only while getItemViewType returned this same type for the position, so the
     * holder was built for it. A record of type empty matches no branch, so nothing is bound to
     * its row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyRecord data = list.get(position);

        if (data.getType() == MyRecordType.jpg) {
            bindJpg((JpgViewHolder)holder, position, data);
        }
        if (data.getType() == MyRecordType.pdf) {
            bindPdf((PdfViewHolder)holder, position, data);
        }
        if (data.getType() == MyRecordType.TRICARE) {
            bindEnc((EncViewHolder)holder, position, data);
        }
        if (data.getType() == MyRecordType.VA) {
            bindEnc((EncViewHolder)holder, position, data);
        }
    }

    /**
     * Loads the record's own file as a circular thumbnail, then connects row taps and a
     * view/delete/email popup to the listener.
     */
    private void bindJpg(@NonNull JpgViewHolder holder, int position, MyRecord data) {
        String name = data.getName();
        final File file = data.getFile();
        final MyRecordType type = data.getType();
        // Captured at bind time and used only in log messages, so it is not updated if the row
        // later moves.
        final int adapterPosition = holder.getAdapterPosition();

        // Both the memory cache and the disk cache are bypassed, so Glide decodes the source again
        // on each bind and a file rewritten at the same path shows its new content.
        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.priority(Priority.HIGH);
        options.skipMemoryCache(true);

        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(file)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imageIv);

        holder.fileNameTv.setText(name);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClicked(file, type);
            }
        });

        // A new PopupMenu is built on every bind, so a recycled holder's menu button always refers
        // to the current record's file and type.
        final PopupMenu popup = new PopupMenu(context, holder.menuOption);
        popup.inflate(R.menu.my_records_options_menu);

        holder.menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item listener is attached each time the menu button is tapped, just before
                // the popup is shown.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.view:
                                Log.d(TAG, "onMenuItemClick: view clicked" + adapterPosition);
                                listener.onOptionView(file, type);
                                break;
                            case R.id.delete:
                                Log.d(TAG, "onMenuItemClick: delete clicked" + adapterPosition);
                                listener.onOptionDelete(file);
                                break;
                            case R.id.email:
                                Log.d(TAG, "onMenuItemClick: email clicked" + adapterPosition);
                                listener.onOptionEmail(file, type);
                                break;
                        }
                        // Returning false reports the item click as not consumed; the listener
                        // call above has already run.
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Works like bindJpg, except the thumbnail is a fixed drawable rather than the PDF file.
     */
    private void bindPdf(@NonNull PdfViewHolder holder, int position, MyRecord data) {
        String name = data.getName();
        final File file = data.getFile();
        final MyRecordType type = data.getType();
        final int adapterPosition = holder.getAdapterPosition();

        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.priority(Priority.HIGH);
        options.skipMemoryCache(true);

        Glide.with(context)
                .setDefaultRequestOptions(options)
                .load(R.drawable.my_records_summary_image)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imageIv);

        holder.fileNameTv.setText(name);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClicked(file, type);
            }
        });

        final PopupMenu popup = new PopupMenu(context, holder.menuOption);
        popup.inflate(R.menu.my_records_options_menu);

        holder.menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.view:
                                Log.d(TAG, "onMenuItemClick: view clicked" + adapterPosition);
                                listener.onOptionView(file, type);
                                break;
                            case R.id.delete:
                                Log.d(TAG, "onMenuItemClick: delete clicked" + adapterPosition);
                                listener.onOptionDelete(file);
                                break;
                            case R.id.email:
                                Log.d(TAG, "onMenuItemClick: share clicked" + adapterPosition);
                                listener.onOptionEmail(file, type);
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Serves both TRICARE and VA records; only the drawable changes, and it is chosen by type. The
     * menu comes from a separate resource and only the view item is handled, so taps on any other
     * item id do nothing here.
     */
    private void bindEnc(@NonNull EncViewHolder holder, int position, MyRecord data) {
        String name = data.getName();
        final File file = data.getFile();
        final MyRecordType type = data.getType();
        final int adapterPosition = holder.getAdapterPosition();

        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.priority(Priority.HIGH);
        options.skipMemoryCache(true);

        if (type == MyRecordType.VA) {
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(R.drawable.my_records_va_image)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imageIv);
        }
        if (type == MyRecordType.TRICARE) {
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(R.drawable.my_records_tricare_image)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imageIv);
        }

        holder.fileNameTv.setText(name);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClicked(file, type);
            }
        });

        final PopupMenu popup = new PopupMenu(context, holder.menuOption);
        popup.inflate(R.menu.my_records_xml_options_menu);

        holder.menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.view:
                                Log.d(TAG, "onMenuItemClick: view clicked" + adapterPosition);
                                listener.onOptionView(file, type);
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * The three holder classes look up the same four view ids; they differ only in type, which
     * onBindViewHolder relies on for its casts.
     */
    class JpgViewHolder extends RecyclerView.ViewHolder {
        private  ImageView imageIv;
        private TextView fileNameTv, menuOption;
        private View row;

        private JpgViewHolder(View itemView) {
            super(itemView);

            fileNameTv = itemView.findViewById(R.id.file_name_tv);
            imageIv = itemView.findViewById(R.id.picture_iv);
            menuOption = itemView.findViewById(R.id.menu_option);
            row = itemView.findViewById(R.id.row);
        }
    }

    class EncViewHolder extends RecyclerView.ViewHolder {
        private  ImageView imageIv;
        private TextView fileNameTv, menuOption;
        private View row;

        private EncViewHolder(View itemView) {
            super(itemView);

            fileNameTv = itemView.findViewById(R.id.file_name_tv);
            imageIv = itemView.findViewById(R.id.picture_iv);
            menuOption = itemView.findViewById(R.id.menu_option);
            row = itemView.findViewById(R.id.row);
        }
    }

    class PdfViewHolder extends RecyclerView.ViewHolder {
        private  ImageView imageIv;
        private TextView fileNameTv, menuOption;
        private View row;

        private PdfViewHolder(View itemView) {
            super(itemView);

            fileNameTv = itemView.findViewById(R.id.file_name_tv);
            imageIv = itemView.findViewById(R.id.picture_iv);
            menuOption = itemView.findViewById(R.id.menu_option);
            row = itemView.findViewById(R.id.row);
        }
    }

    /**
     * A null or empty list returns the empty type without indexing into the list, and a type
     * outside the four checked also falls back to empty. Example: a VA record at position 3
     * returns MyRecordType.VA.ordinal(), which onCreateViewHolder maps to my_records_va_row with
     * an EncViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (list == null || list.size() == 0) {
            return MyRecordType.empty.ordinal();
        }

        if (list.get(position).getType() == MyRecordType.VA) {
            return MyRecordType.VA.ordinal();
        }
        if (list.get(position).getType() == MyRecordType.TRICARE) {
            return MyRecordType.TRICARE.ordinal();
        }
        if (list.get(position).getType() == MyRecordType.jpg) {
            return MyRecordType.jpg.ordinal();
        }
        if (list.get(position).getType() == MyRecordType.pdf) {
            return MyRecordType.pdf.ordinal();
        }
        return MyRecordType.empty.ordinal();
    }

    /**
     * A null list is counted as zero rows, the same as an empty one.
     */
    @Override
    public int getItemCount() {
        if (list == null || list.size() == 0) {
            return 0;
        }
        return list.size();
    }

    /**
     * Replaces only the list reference; the caller must notify the adapter, for example with
     * notifyDataSetChanged, before RecyclerView redraws.
     */
    public void update(List<MyRecord> list) {
        this.list = list;
    }
}
