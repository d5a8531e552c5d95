/*
 * Holds the state shared by the paged list loaders: the handle of the latest request, the current
 * page index and the page size.
 */
package com.allaren.ficc.dataloader;

import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.model.resp.BaseResp;

public abstract class BaseListLoader<T extends BaseResp> {

    protected String request;
    protected int page;
    protected int length;

    public abstract String loadInit(LoaderCallBack<T> cb);
    public abstract String loadMore(LoaderCallBack<T> cb);
}
