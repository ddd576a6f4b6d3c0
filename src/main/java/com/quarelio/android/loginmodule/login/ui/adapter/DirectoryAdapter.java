/*
 * Shows a chat's file messages, taken from a live Realm query, as rows with file type, icon, name,
 * size and time. Rows are grouped under headers by day or by first letter of the file name,
 * depending on the sort mode. Search mode shows no headers. Text typed into the Filter reaches
 * filterResults. That method switches to search mode and back, reruns the Realm query for the
 * chat's files and swaps the results in through updateData. updateData also tells the hosting
 * fragment whether the list is empty. Row taps go to that same fragment through
 * FileDirectoryListener.
 */
package com.quarelio.android.loginmodule.login.ui.adapter;

import android.app.Fragment;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarelio.android.base.common.utils.StringIntUtils;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.loginmodule.R;
import com.dorrotro.android.data.database.MessageDatabaseManager;
import com.dorrotro.android.data.database.messagerealm.MessageItem;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.utils.StringUtils;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.Date;

public class DirectoryAdapter extends RealmRecyclerViewAdapter<MessageItem, DirectoryAdapter.BasicHolder>
        implements Filterable {
    public static final int VIEW_TYPE_MESSAGE_FILE = 0;
    /**
     * Date and filename modes group rows under headers. Search mode hides every header and shows
     * every separator (see setupHeader).
     */
    public static final int SORT_TYPE_DATE = 0, SORT_TYPE_FILENAME = 1, SORT_TYPE_SEARCH = 2;
    /**
     * Set by the constructor for this instance.
     */
    private FileDirectoryListener clickListener;
    private int mSortType = SORT_TYPE_DATE;
    /**
     * -1 means no mode has been saved. filterResults stores the mode that was active before search
     * began, so it can be restored once the query is short again.
     */
    private int mPreviousSortType = -1;
    private AccountJid account;
    private UserJid user;
    private Realm realm;
    private Context context;

    /**
     * The fragment must implement FileDirectoryListener, or the cast below throws
     * ClassCastException. Its activity supplies the context used to format times.
     */
    public DirectoryAdapter(Fragment fragment, Realm realm, RealmResults<MessageItem> itemList,
            boolean autoUpdate, AccountJid account, UserJid user) {
        super(itemList, autoUpdate);
        this.account = account;
        this.user = user;
        this.realm = realm;
        context = fragment.getActivity();
        clickListener = (FileDirectoryListener) fragment;
    }

    @Override
    public BasicHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType always returns VIEW_TYPE_MESSAGE_FILE, so rows come from the BasicFile
        // branch; any other type yields null.
        switch (viewType) {
            case VIEW_TYPE_MESSAGE_FILE:
                return new BasicFile(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_file_item, parent, false));
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_MESSAGE_FILE;
    }

    @Override
    public void onBindViewHolder(final BasicHolder holder, final int position) {

        int viewType = getItemViewType(position);
        switch (viewType) {

            case VIEW_TYPE_MESSAGE_FILE:
                setUpMessageFile((BasicFile) holder, position);
                break;
        }
    }

    private void setUpMessageFile(BasicFile holder, int position) {
        // The header runs first because it sets the separator, which the last-row check further
        // down may then hide.
        setupHeader(holder, position);
        final MessageItem messageItem = getItem(position);
        String text = messageItem.getText();
        // The file name is read from the message text, and any ".qi" is removed before the
        // extension is found. For example, "report.pdf.qi" becomes "report.pdf" and the type is
        // "pdf". A name with no dot gets an empty type, and the spacer is hidden.
        String fileNameText = StringIntUtils.getFileName(text).replace(".qi", "");

        String fileType = "";
        if (fileNameText.contains(".")) {
            fileType = fileNameText.substring(fileNameText.lastIndexOf(".") + 1, fileNameText.length());
            holder.spacer.setVisibility(View.VISIBLE);
        } else {
            holder.spacer.setVisibility(View.GONE);
        }
        // A stored size above zero wins. Otherwise the size is parsed from the message text.
        long fileSize = messageItem.getFileSize() > 0 ? messageItem.getFileSize() : StringIntUtils.getFileSize(text);
        String fileSizeInfo = StringIntUtils.readableFileSize(fileSize);

        holder.type.setText(fileType);
        holder.icon.setImageResource(UiUtil.getFileIcon(fileType));
        holder.messageText.setText(StringIntUtils.getFileName(text));
        holder.fileSize.setText(fileSizeInfo);

        holder.date.setText(StringUtils.getSmartTimeText(context, new Date(messageItem.getTimestamp())));
        // The last row never shows a separator. This overrides whatever setupHeader chose for it.
        if (getData() != null && position == getData().size() - 1) {
            holder.separator.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a recycled row always reports the item now bound
        // to it.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onFileClick(messageItem);
            }
        });
    }

    /**
     * Visibility is set on every path, because holders are recycled and would otherwise keep
     * another row's header. Outside search, row 0 always gets a header. Later rows get one only
     * when they start a new group.
     */
    private void setupHeader(BasicFile holder, int position) {
        if (mSortType == SORT_TYPE_SEARCH) {
            holder.header.setVisibility(View.GONE);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            final MessageItem item = getItem(position);
            if (position == 0) {
                holder.header.setVisibility(View.VISIBLE);
                if (mSortType == SORT_TYPE_DATE) {
                    if (DateUtils.isToday(item.getTimestamp())) {
                        holder.header.setVisibility(View.VISIBLE);
                        holder.header.setText("Today");
                    } else {
                        holder.header.setVisibility(View.VISIBLE);
                        holder.header
                                .setText(StringUtils.getSmartTimeText(context, new Date(item.getTimestamp())));
                    }
                } else if (mSortType == SORT_TYPE_FILENAME) {
                    // File names are expected to be non-empty, since substring(0, 1) throws on an
                    // empty name.
                    holder.header.setText(item.getFileName().substring(0, 1).toUpperCase());
                }
            } else {
                final MessageItem previousItem = getItem(position - 1);
                if (mSortType == SORT_TYPE_DATE) {
                    // Rows are compared with the item just above. For example, with today 10:00
                    // above yesterday 18:00, the second row starts a new day and gets a header
                    // showing its smart time text.
                    if (StringIntUtils.isSameDay(previousItem.getTimestamp(), item.getTimestamp())) {
                        holder.header.setVisibility(View.GONE);
                    } else {
                        if (DateUtils.isToday(item.getTimestamp())) {
                            holder.header.setVisibility(View.VISIBLE);
                            holder.header.setText("Today");
                        } else {
                            holder.header.setVisibility(View.VISIBLE);
                            holder.header
                                    .setText(StringUtils.getSmartTimeText(context, new Date(item.getTimestamp())));
                        }
                    }
                } else if (mSortType == SORT_TYPE_FILENAME) {
                    // Letters are compared ignoring case, so "apple" under "Banana" gets a "A"
                    // header, but "alpha" under "Apple" gets none.
                    if (previousItem.getFileName().substring(0, 1)
                            .equalsIgnoreCase(item.getFileName().substring(0, 1))) {
                        holder.header.setVisibility(View.GONE);
                    } else {
                        holder.header.setVisibility(View.VISIBLE);
                        holder.header.setText(item.getFileName().substring(0, 1).toUpperCase());
                    }
                }
            }
            // hide separator only if header is visible
            if (holder.header.getVisibility() == View.VISIBLE) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Update the data of the adapter and notify the Listener to update the view accordingly
     *
     * @param data: new Data
     */
    @Override
    public void updateData(@Nullable OrderedRealmCollection<MessageItem> data) {
        // Passing null or an empty collection makes the listener show its empty view. Any other
        // collection hides it.
        super.updateData(data);
        clickListener.showEmptyView(data == null || data.size() == 0);
    }

    /**
     * Queries longer than one character enter search mode, saving the current mode once. Shorter
     * text restores the saved mode, but only if one was saved. In either case the Realm query runs
     * again with the lower-cased, trimmed text, and the results replace the adapter's data.
     */
    public void filterResults(String text) {
        // Switch to search sort type while filtering, restore the previous one otherwise
        if (text.length() > 1) {
            if (mSortType != SORT_TYPE_SEARCH) {
                mPreviousSortType = mSortType;
                setSortType(SORT_TYPE_SEARCH);
            }
        } else if (mSortType == SORT_TYPE_SEARCH && mPreviousSortType != -1) {
            // The mode is set directly here, so mPreviousSortType keeps its value until the next
            // search saves a new one.
            mSortType = mPreviousSortType;
        }

        // Query Result
        text = text.toLowerCase().trim();
        // findAll runs on the adapter's own Realm instance, so this call belongs on the thread
        // that owns that instance.
        RealmResults<MessageItem> results = MessageDatabaseManager.getInstance()
                .getSpecificChatFileMessages(realm, account, user, text)
                .findAll();

        updateData(results);
    }

    @Override
    public Filter getFilter() {
        // A new filter is made on each call. It holds no state of its own and only forwards to
        // this adapter.
        return new DocumentFilter(this);
    }

    public void setSortType(int sortType) {
        this.mSortType = sortType;
    }

    public interface FileDirectoryListener {
        void onFileClick(MessageItem DocumentsItem);

        void showEmptyView(boolean isEmpty);
    }

    /**
     * performFiltering returns empty results, so no work happens off the UI thread. The real query
     * runs in publishResults through filterResults.
     */
    private class DocumentFilter extends Filter {

        private final DirectoryAdapter adapter;

        private DocumentFilter(DirectoryAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.filterResults(constraint.toString());
        }
    }

    /**
     * Holds the views common to every row. directory_item is the view that receives the click.
     */
    static class BasicHolder extends RecyclerView.ViewHolder {

        protected TextView messageText;
        protected View view;

        BasicHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            view = itemView.findViewById(R.id.directory_item);
        }
    }

    /**
     * Adds the file-row views that setUpMessageFile and setupHeader fill on each bind.
     */
    static class BasicFile extends BasicHolder {
        private TextView fileSize;
        private TextView date;
        private TextView type;
        private ImageView icon;
        private TextView spacer;
        private TextView header;
        private View separator;

        BasicFile(View itemView) {
            super(itemView);
            fileSize = (TextView) itemView.findViewById(R.id.message_file_info);
            date = (TextView) itemView.findViewById(R.id.message_time);
            type = (TextView) itemView.findViewById(R.id.message_file_type);
            icon = (ImageView) itemView.findViewById(R.id.message_image);
            spacer = (TextView) itemView.findViewById(R.id.spacer_file);
            header = (TextView) itemView.findViewById(R.id.header_textview);
            separator = itemView.findViewById(R.id.directory_separator);
        }
    }
}
