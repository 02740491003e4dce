package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of news cards for the white-label group, loaded page by page. It lives inside a
 * NestedScrollView, and the next page is fetched when the scroll reaches the end of the list.
 */
public class StoreNewsListView extends LinearLayout {

    private static final int PAGE_SIZE = 10;
    /**
     * How close to the end of the list, in pixels, a scroll must come to load the next page.
     */
    private static final int LOAD_MORE_THRESHOLD = 200;

    private final List<StoreNewsREST> news = new ArrayList<>();
    private int totalItemCount = 0;
    private boolean loading = false;
    // Incremented by every hard refresh so that a page that arrives for an older load is dropped.
    private int loadGeneration = 0;

    private OnCardClickedListener cardClickListener;

    public StoreNewsListView(Context context) {
        super(context);
        init();
    }

    public StoreNewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoreNewsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public interface OnCardClickedListener {
        void onCardClicked(StoreNewsREST news);
    }

    public void setOnCardClickedListener(OnCardClickedListener listener) {
        cardClickListener = listener;
    }

    /**
     * Loads the next page when the scroll view's visible bottom comes near the end of this list.
     */
    public void setNestedScrollView(NestedScrollView scrollView) {
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (getVisibility() != VISIBLE) {
                return;
            }
            int visibleBottom = scrollY + v.getHeight();
            if (visibleBottom >= getBottom() - LOAD_MORE_THRESHOLD) {
                loadMore();
            }
        });
    }

    /**
     * A hard refresh is needed when nothing is loaded yet or the user has not scrolled down into
     * the news, so that reloading the first page does not move what they are reading.
     */
    public boolean needsRefresh(int scrollY) {
        return news.isEmpty() || scrollY < getTop();
    }

    /**
     * A hard refresh reloads from the first page; otherwise the loaded news are kept.
     */
    public void onRefresh(boolean hard) {
        if (!hard && (!news.isEmpty() || loading)) {
            return;
        }
        loadGeneration++;
        loading = false;
        news.clear();
        totalItemCount = 0;
        loadPage(loadGeneration, true);
    }

    private void loadMore() {
        if (loading || news.size() >= totalItemCount) {
            return;
        }
        loadPage(loadGeneration, false);
    }

    private void loadPage(final int generation, final boolean replace) {
        Context context = getContext();
        loading = true;
        if (!replace) {
            // The loading row stays at the end of the list until the page arrives.
            addView(getLoadingView());
        }

        int from = replace ? 1 : news.size() + 1;
        int to = from + PAGE_SIZE - 1;
        // The news are the white-label group's; no store id is sent.
        SnappyRESTClient.getStoreNews(context, from, to, null, Utils.getWhiteLabelGroupId(context), (result, headers, statusCode) -> {
            if (generation != loadGeneration) {
                return;
            }
            loading = false;
            if (result != null) {
                for (StoreNewsREST item : result) {
                    news.add(item);
                }
            }
            totalItemCount = SnappyRESTClient.getHeaderIntValue(headers,
                    SnappyRESTClient.HTTP_HEADER_COLLECTION_COUNT, news.size());
            showNews();
        }, error -> {
            if (generation != loadGeneration) {
                return;
            }
            loading = false;
            // Stops paging after an error; the next refresh starts over.
            totalItemCount = news.size();
            showNews();
        });
    }

    private void showNews() {
        removeAllViews();
        if (news.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        for (StoreNewsREST item : news) {
            addView(getCardView(item));
        }
    }

    private View getLoadingView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.view_store_news_loading, this, false);
    }

    private View getCardView(final StoreNewsREST item) {
        int layout = item.layout == StoreNewsREST.NEWS_TYPE.HORIZONTAL1 ?
                R.layout.view_store_news_horizontal1 : R.layout.view_store_news_standard;
        View v = LayoutInflater.from(getContext()).inflate(layout, this, false);

        ImageView image = v.findViewById(R.id.store_news_card_image);
        if (!TextUtils.isEmpty(item.imgUrl)) {
            image.setVisibility(VISIBLE);
            ImageLoader.loadImage(getContext(), image, item.imgUrl, 0);
        } else {
            image.setVisibility(GONE);
        }
        ((TextView) v.findViewById(R.id.store_news_card_title)).setText(item.title);
        ((TextView) v.findViewById(R.id.store_news_card_content)).setText(item.content);

        v.setOnClickListener(view -> {
            if (cardClickListener != null) {
                cardClickListener.onCardClicked(item);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        return v;
    }
}
