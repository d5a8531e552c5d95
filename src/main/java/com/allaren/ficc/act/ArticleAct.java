/*
 * Hosts a new ArticleFragment, which BaseFragmentAct adds to the container.
 */
package com.allaren.ficc.act;

import android.support.v4.app.Fragment;

import com.allaren.ficc.fragment.ArticleFragment;

public class ArticleAct extends BaseFragmentAct {

    @Override
    protected Fragment getContent() {

        return ArticleFragment.newInstance();
    }
}
