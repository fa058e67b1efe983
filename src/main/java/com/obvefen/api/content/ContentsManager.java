/*
 * Exposes content fetching through one lazily created shared instance that forwards each request
 * to a ContentsController and gets the outcome back through the FromContentController callbacks. A
 * successful list fetch replaces the cached list read by getContents. Every outcome is then posted
 * through the inherited handler to the registered ContentsListener, if one is still present.
 */
package com.obvefen.api.content;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.content.data.Content;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.content.ContentsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentsManager extends BaseManager implements ContentsController.FromContentController {
  private static final String TAG = "ObveFen.Content";

  private static ContentsManager instance = null;

  //Developer is allowed to interact with dataClasses - they will be deleted on a user change
  private List<Content> _latestContents = new ArrayList<Content>();
  private final ContentsController _contentsController = new ContentsController(this);

  private ContentsManager()
  {
    super();
  }

  public static ContentsManager getInstance() {
    if (instance == null) {
      instance = new ContentsManager();
    }

    return instance;
  }

  /**
   * Passes a null placement and -1 for both limit and page; how those values are read is left to
   * ContentsController.
   */
  public ObveFenError fetchContents() {
    return fetchContents(null, -1, -1);
  }

  public ObveFenError fetchContents(String placement, int limit, int page)
  {
  return _contentsController.fetchContents(placement, limit, page);
  }

  public ObveFenError fetchSingleContent(String id)
  {
    return _contentsController.fetchSingleContent(id);
  }

  public ObveFenError fetchSingleContentWithExternalID(String externalID)
  {
    return _contentsController.fetchSingleContentWithExternalID(externalID);
  }

  /**
   * Fetch the latest list of content available.
   * @return list of content
   */
  public List<Content> getContents() {
    // A user change empties the cached list, so the previous user's contents are not returned
    // before a new fetch completes.
    if (userIsChanged()) {
      _latestContents.clear();
    }

    // The view wraps the list held at this moment; a later fetch assigns a new list, so a view
    // returned earlier keeps showing the old one.
    return Collections.unmodifiableList(_latestContents);
  }

  @Override
  public void onContentsFetched(final List<Content> contents, final String placement) {
    // The list from the controller is stored as given, not copied.
    _latestContents = contents;
    updateUserID();

    handler.post(new Runnable() {
      @Override
      public void run() {
        // The holder and what it holds are both checked; with no listener the result is dropped.
        if(_developerListener != null && _developerListener.get() != null)
        {
          final ContentsListener listener = ((ContentsListener)_developerListener.get());
          // Delivers this fetch's own contents, so each placement gets its own list.
          listener.onContentsFetched(Collections.unmodifiableList(contents), placement);
        }
      }
    });
  }

  @Override
  public void onSingleContentFetched(final Content content) {
    updateUserID();


    handler.post(new Runnable() {
      @Override
      public void run() {
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((ContentsListener)_developerListener.get()).onSingleContentFetched(content);
        }
      }
    });

  }

  @Override
  public void onFailure(final ObveFenError error) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((ContentsListener)_developerListener.get()).onFailure(error);
        }
      }
    });
  }

}
