/*
 * Checks the Mine screen that the top bar's user icon opens: a verified profile with each entry
 * opening its screen, an unverified user offered verification, one in review, and a guest sent to
 * login. For the unverified and in-review logins, UserAuthAct is taken first with next, so that
 * the following next call finds MineAct.
 */
package com.allaren.ficc.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.allaren.ficc.R;
import com.allaren.ficc.act.ArticleAct;
import com.allaren.ficc.act.CardsAct;
import com.allaren.ficc.act.ChoosePropertyAct;
import com.allaren.ficc.act.CollectListAct;
import com.allaren.ficc.act.FansListAct;
import com.allaren.ficc.act.InviteAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.MyFollowListAct;
import com.allaren.ficc.act.MyPubRequireAct;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.act.StatusAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.act.UserInfoAct;

import org.junit.Test;

/** Mine: reached from the home top bar, the profile with its verification state, and each entry's screen. */
public class MineTest extends UsersTestBase {

    /** Taps the user icon of the shown tab's top bar. */
    private static void tapUserIcon(MainAct main) {
        // The icon is searched for across the fragments, taking the first visible one whose view
        // holds ll_top_right. Hidden tabs' fragments are skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden() && f.getView() != null && f.getView().findViewById(R.id.ll_top_right) != null) {
                f.getView().findViewById(R.id.ll_top_right).performClick();
                idle();
                return;
            }
        }
        // No visible fragment has a top bar, so the test fails here.
        throw new AssertionError("no top bar");
    }

    private MineAct mine() {
        tapUserIcon(start(MainAct.class));
        return next(MineAct.class);
    }

    @Test
    public void verifiedProfileAndEachEntryOpensItsScreen() {
        login("13800000001");
        MineAct act = mine();
        String shown = texts(act.getWindow().getDecorView());
        assertTrue(shown, shown.contains("张伟") && shown.contains("华夏银行股份有限公司") && shown.contains("实名认证"));
        assertFalse(act.findViewById(R.id.tv_to_verify).isShown());

        // rows and screens are matched by index, so each click must open the screen at the same
        // position. Both arrays hold ten entries.
        int[] rows = {R.id.rl_info, R.id.rl_requirement, R.id.rl_status, R.id.rl_article, R.id.rl_collect,
                R.id.rl_card, R.id.rl_follow, R.id.rl_fans, R.id.rl_invite, R.id.rl_fav};
        Class<?>[] screens = {UserInfoAct.class, MyPubRequireAct.class, StatusAct.class, ArticleAct.class,
                CollectListAct.class, CardsAct.class, MyFollowListAct.class, FansListAct.class, InviteAct.class,
                ChoosePropertyAct.class};
        for (int i = 0; i < rows.length; i++) {
            act.findViewById(rows[i]).performClick();
            next(screens[i].asSubclass(Activity.class));
        }
        // The top right of Mine itself opens the settings.
        act.findViewById(R.id.ll_top_right).performClick();
        next(SettingAct.class);
    }

    @Test
    public void unverifiedIsOfferedVerification() {
        login("13800000005");
        // This login first opens UserAuthAct, which is consumed before opening Mine.
        next(UserAuthAct.class);
        MineAct act = mine();
        View apply = act.findViewById(R.id.tv_to_verify);
        // An unverified user sees 申请认证, and tapping it opens UserAuthAct.
        assertEquals("申请认证\n", texts(apply));
        assertTrue(texts(act.getWindow().getDecorView()).contains("陈静"));
        apply.performClick();
        next(UserAuthAct.class);
    }

    @Test
    public void inReviewWaitsForVerification() {
        login("13800000004");
        next(UserAuthAct.class);
        // A user in review sees 等待认证 in the same view.
        assertEquals("等待认证\n", texts(mine().findViewById(R.id.tv_to_verify)));
    }

    @Test
    public void guestIsSentToLogin() {
        // With no login, the icon opens LoginAct instead of Mine.
        tapUserIcon(start(MainAct.class));
        next(LoginAct.class);
    }
}
