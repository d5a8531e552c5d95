package com.allaren.ficc.users;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** What the tests of the users area share: more seed data, and a user's page. */
abstract class UsersTestBase extends AppTest {

    /** A verified user like user 3 (基金, business 资金) with its own id, name and phone "139" + id on 8 digits. */
    static void seedUser(JsonObject seed, int id, String name) {
        JsonArray users = seed.getAsJsonArray("users");
        JsonObject u = users.get(2).getAsJsonObject().deepCopy();
        String phone = String.format("139%08d", id);
        u.addProperty("id", String.valueOf(id));
        u.addProperty("name", name);
        u.addProperty("mobile", phone);
        u.addProperty("account", phone);
        users.add(u);
    }

    /** A card exchange request made today (rstatus 0 pending, 1 exchanged, 2 refused). */
    static void seedCard(JsonObject seed, int from, int to, int rstatus) {
        JsonObject c = new JsonObject();
        c.addProperty("from", String.valueOf(from));
        c.addProperty("to", String.valueOf(to));
        c.addProperty("rstatus", rstatus);
        c.addProperty("at", "now");
        seed.getAsJsonArray("cards").add(c);
    }

    /** A user's page, once its data is shown. */
    UserDetailAct detail(String uid) {
        UserDetailAct act = start(UserDetailAct.class, new Intent(FiccApp.getApp(), UserDetailAct.class).putExtra("id", uid));
        waitFor(() -> ((ViewPager) act.findViewById(R.id.viewPager)).getAdapter() != null);
        return act;
    }
}
