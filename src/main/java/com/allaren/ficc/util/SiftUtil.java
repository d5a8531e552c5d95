/*
 * Keeps one shared filter selection over a category tree in two maps, a committed one (sift) and a
 * temporary one (tempSift), each keyed by group, type and attr. The tree is held statically. It is
 * loaded from the FileUtils cache or passed to setTree, and init links each node's group field to
 * its parent, so a type reaches its group and an attribute reaches its type through group.group.
 * The maps and the isSelected flags on the same tree nodes are kept in step by every put, remove
 * and reset, so both maps share one set of flags. Temporary edits are promoted by
 * copyTempSiftToSift, and buildParams turns the committed selection into request parameters. A
 * reference count lets the last deleteReference clear the selection.
 */
package com.allaren.ficc.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.biz.HttpCallBack;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.model.RequireCountModel;
import com.allaren.ficc.model.resp.CategoryTreeResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选条件树从static中获取<br>
 */
public class SiftUtil {
    /**
     * 分类树
     */
    private static CategoryTreeResp categoryTreeResp;

    /**
     * Created lazily by either getter; getCatogeryIcon and getCatogeryName read it directly.
     */
    private static SiftUtil instance;

    /**
     * Committed selection: GROUP and TYPE map to a CategoryModel, ATTR maps to a List of
     * CategoryModel, so every read casts from Object.
     */
    private HashMap<String, Object> sift;

    /***
     * 存放筛选条件的暂时状态
     */
    private HashMap<String, Object> tempSift;
    /**
     * Filled by setRequireCount, keyed by RequireCountModel.key; getCount only reads the "sid" and
     * "cid" entries.
     */
    private Map<String, List<RequireCountModel.Item>> requireCountModels;

    private static final String GROUP = "group";
    private static final String TYPE = "type";
    private static final String ATTR = "attr";

    /**
     * Static count of getInstanceAddReference calls minus deleteReference calls; getInstance does
     * not change it.
     */
    private static int referenceCount = 0;

    /**
     * 获得SiftUtil，并引用自增1,
     * 用于知道何时在所有地方都不使用SiftUtil时释放
     *
     * @return
     */
    public static SiftUtil getInstanceAddReference() {
        referenceCount++;

        if (instance == null) {
            instance = new SiftUtil();
        }
        return instance;
    }

    public static SiftUtil getInstance() {
        if (instance == null) {
            instance = new SiftUtil();
        }
        return instance;
    }

    private SiftUtil() {
        init();
    }

    /**
     * Can run more than once, as setTree does: existing maps are kept, the cache is read only when
     * no tree is set, and setParent relinks every node's group to its parent, which putType and
     * putAttr depend on.
     */
    private void init() {
        if (sift == null) {
            sift = new HashMap<>();
        }
        if (tempSift == null) {
            tempSift = new HashMap<>();
        }

        if (categoryTreeResp == null) {
            categoryTreeResp = (CategoryTreeResp) FileUtils.getObject("category");
        }

        if (categoryTreeResp != null) {
            setParent(null, categoryTreeResp.result);
        }

    }

    public List<CategoryModel> getTree() {
        return categoryTreeResp == null ? null : categoryTreeResp.result;
    }

    public static void setTree(CategoryTreeResp tree) {
        // Assigned before init so init skips the cache load and relinks this tree instead.
        categoryTreeResp = tree;
        getInstance().init();
    }

    // //////////////////////////////////////////
    // ///////////        得到筛选条件      ///////
    // //////////////////////////////////////////

    public void removeGroup() {
        CategoryModel temp = (CategoryModel) sift.get(GROUP);
        if (temp != null) {
            temp.isSelected = false;
            sift.remove(GROUP);
        }
    }

    public void putGroup(CategoryModel model) {
        model.isSelected = true;

        // put returns the previous group; its flag is cleared only when it has a different id,
        // because the same id may be this very node, which must stay selected.
        CategoryModel temp = (CategoryModel) sift.put(GROUP, model);
        if (temp != null) {
            if (!temp.id.equals(model.id)) {
                temp.isSelected = false;
            }
        }
    }

    public CategoryModel getGroup() {
        return (CategoryModel) sift.get(GROUP);
    }

    public void putType(CategoryModel model) {
        model.isSelected = true;
        // A type's group field is its parent group, so selecting a type also marks that group and,
        // at the end, stores it as GROUP.
        model.group.isSelected = true;

        CategoryModel temp = (CategoryModel) sift.put(TYPE, model);
        if (temp != null) {
            if (!temp.id.equals(model.id)) {
                temp.isSelected = false;
                temp.group.isSelected = false;

                // type不相同时，清空是已经选中的属性
                if (sift.get(ATTR) != null) {
                    // Attributes belong to the old type, so they are deselected and the list is
                    // emptied in place; anyone holding the same list sees it empty.
                    List<CategoryModel> attrList = (List<CategoryModel>) sift.get(ATTR);

                    for (CategoryModel model2 : attrList) {
                        model2.isSelected = false;
                    }
                    // 清空属性值
                    attrList.clear();
                }
            }
        }
        sift.put(GROUP, model.group);
    }

    public void putTempType(CategoryModel model) {
        model.isSelected = true;
        model.group.isSelected = true;

        // Same steps as putType but on tempSift; the flags it sets are on shared tree nodes, so
        // they also show in the committed view until backToOriginal or copyTempSiftToSift.
        CategoryModel temp = (CategoryModel) tempSift.put(TYPE, model);
        if (temp != null) {
            if (!temp.id.equals(model.id)) {
                temp.isSelected = false;
                temp.group.isSelected = false;

                // type不相同时，清空是已经选中的属性
                if (tempSift.get(ATTR) != null) {
                    List<CategoryModel> attrList = (List<CategoryModel>) tempSift.get(ATTR);

                    for (CategoryModel model2 : attrList) {
                        model2.isSelected = false;
                    }
                    // 清空属性值
                    attrList.clear();
                }
            }
        }
        tempSift.put(GROUP, model.group);
    }

    public void remove(CategoryModel model) {
        // Level "1" is a group, "2" a type, "4" an attribute; any other level is ignored.
        switch (model.level) {
            case "1":
                removeGroup();
                break;
            case "2":
                removeType();
                break;
            case "4":
                removeAttr(model);
                break;
        }

    }

    public void removeType() {
        CategoryModel temp = (CategoryModel) sift.get(TYPE);
        if (temp != null) {
            temp.isSelected = false;
            sift.remove(TYPE);
        }
    }

    public void removeAttr(CategoryModel model) {
        List<CategoryModel> attrList = (List<CategoryModel>) sift.get(ATTR);
        if (attrList == null || attrList.size() == 0) {
            return;
        }

        // The break right after remove matters: continuing a for-each over a list just changed
        // would throw ConcurrentModificationException.
        for (CategoryModel model2 : attrList) {
            if (model.id.equals(model2.id)) {
                model2.isSelected = false;
                attrList.remove(model2);
                break;
            }
        }
    }

    public void removeTempAttr(CategoryModel model) {
        List<CategoryModel> attrList = (List<CategoryModel>) tempSift.get(ATTR);
        if (attrList == null || attrList.size() == 0) {
            return;
        }

        for (CategoryModel model2 : attrList) {
            if (model.id.equals(model2.id)) {
                model2.isSelected = false;
                attrList.remove(model2);
                break;
            }
        }
    }

    /**
     * 直接设置属性
     *
     * @param data
     */
    public void putAttrs(List<CategoryModel> data) {
        // Stores the list by reference without touching any isSelected flag.
        sift.put(ATTR, data);
    }

    public void putTempAttrs(List<CategoryModel> data) {
        tempSift.put(ATTR, data);
    }

    /**
     * 添加属性
     * 当属性所属的type与当前type不同时，会先更新type
     *
     * @param data
     * @return
     */
    public boolean putAttr(CategoryModel data) {
        if (data == null) {
            return false;
        }

        data.isSelected = true;

        // 添加type结构
        CategoryModel model = getType(false);
        // The attribute's grandparent is its type; when it differs from the current type, putType
        // replaces it and clears the old attributes first. data.group.group must not be null here.
        if (model == null || !model.id.equals(data.group.group.id)) {
            // 更新Type
            putType(data.group.group);
        }

        List<CategoryModel> attrList = (List<CategoryModel>) sift.get(ATTR);
        if (attrList == null) {
            attrList = new ArrayList<CategoryModel>();
            sift.put(ATTR, attrList);
        }

        // A duplicate id returns false, but data.isSelected was already set true above.
        for (CategoryModel model2 : attrList) {
            if (model2.id.equals(data.id)) {
                // 当已经选中条件时，直接返回false
                return false;
            }
        }

        // Caps the list at five: with ids a,b,c,d,e present, adding f drops a, leaving b,c,d,e,f.
        if (attrList.size() > 4) {
            attrList.remove(0);
        }
        attrList.add(data);

        return true;
    }

    public boolean putTempAttr(CategoryModel data) {
        if (data == null) {
            return false;
        }

        data.isSelected = true;

        // 添加type结构
        CategoryModel model = getType(true);
        // Mirrors putAttr on tempSift, using the temporary type and putTempType.
        if (model == null || !model.id.equals(data.group.group.id)) {
            // 更新Type
            putTempType(data.group.group);
        }

        List<CategoryModel> attrList = (List<CategoryModel>) tempSift.get(ATTR);
        if (attrList == null) {
            attrList = new ArrayList<CategoryModel>();
            tempSift.put(ATTR, attrList);
        }

        for (CategoryModel model2 : attrList) {
            if (model2.id.equals(data.id)) {
                // 当已经选中条件时，直接返回false
                return false;
            }
        }

        if (attrList.size() > 4) {
            attrList.remove(0);
        }
        attrList.add(data);

        return true;
    }

    public CategoryModel getType(boolean temp) {
        return temp ? (CategoryModel) tempSift.get(TYPE) : (CategoryModel) sift.get(TYPE);
    }

    public List<CategoryModel> getAttrs(boolean isTemp) {
        return (List<CategoryModel>) (isTemp ? tempSift.get(ATTR) : sift.get(ATTR));
    }

    /**
     * Depth-first search in list order that returns the first node whose id matches; a null id
     * throws NullPointerException at the first comparison.
     */
    public CategoryModel getCategory(String id, List<CategoryModel> data) throws NullPointerException {
        if (data == null) {
            return null;
        }

        CategoryModel temp;
        for (CategoryModel model : data) {
            if (id.equals(model.id)) {
                return model;
            } else {
                temp = getCategory(id, model.children);

                if (temp != null)
                    return temp;

            }
        }

        return null;
    }

    /**
     * Returns them in the order group, type, attributes, skipping any that are unset.
     */
    public List<CategoryModel> getAllSelected() {
        List<CategoryModel> list = new ArrayList<CategoryModel>();

        CategoryModel temp = getGroup();
        if (temp != null)
            list.add(temp);

        temp = getType(false);
        if (temp != null) {
            list.add(temp);
        }

        List<CategoryModel> attrList = getAttrs(false);
        if (attrList != null) {
            list.addAll(attrList);
        }

        return list;
    }

    /**
     * 重置筛选条件
     */
    public void resetSift() {
        CategoryModel temp = getType(false);

        // With a type set, its flags, its group's flag and its whole subtree are cleared;
        // attributes sit under the type, so they are covered too.
        if (temp != null) {
            // 当类型已经被选中时
            temp.isSelected = false;
            temp.group.isSelected = false;
            resetSift(temp.children);
        } else {
            // 否则，就重置属性条件

            List<CategoryModel> data = getAttrs(false);
            if (data != null && data.size() > 0) {
                for (CategoryModel model : data) {
                    model.isSelected = false;
                }
            }
            // a group chosen alone
            removeGroup();
        }

        // Runs in both branches, so every key is dropped from sift.
        sift.clear();
    }

    /**
     * Clears isSelected on every node in the given lists, recursing through children; a null list
     * is a no-op.
     */
    private void resetSift(List<CategoryModel> data) {
        if (data != null) {
            for (CategoryModel model : data) {
                model.isSelected = false;
                resetSift(model.children);
            }
        }
    }

    public void resetTempSift() {
        CategoryModel temp = getType(true);

        if (temp != null) {
            // 当类型已经被选中时
            temp.isSelected = false;
            temp.group.isSelected = false;
            resetSift(temp.children);
        } else {
            // 否则，就重置属性条件

            List<CategoryModel> data = getAttrs(true);
            if (data != null && data.size() > 0) {
                for (CategoryModel model : data) {
                    model.isSelected = false;
                }
            }
            // a group chosen alone
            if (tempSift.get(GROUP) != null) {
                ((CategoryModel) tempSift.get(GROUP)).isSelected = false;
            }
        }

        tempSift.clear();
    }

    /**
     * 筛选条件复制
     * 可以用于被筛选界面的筛选条件备份
     */
    public void copySiftToTempSift() {
        // Group and type are copied by reference. Keys absent from sift leave any earlier tempSift
        // entry in place.
        Object temp = sift.get(GROUP);
        if (temp != null) {
            tempSift.put(GROUP, sift.get(GROUP));
        }

        temp = sift.get(TYPE);
        if (temp != null) {
            tempSift.put(TYPE, temp);
        }

        if (sift.get(ATTR) != null) {
            List<CategoryModel> attrList = getAttrs(false);
            // A new list so later adds and removes on the temporary attributes do not change the
            // committed list; the models inside are still shared.
            List<CategoryModel> models = new ArrayList<CategoryModel>();

            if (attrList != null && attrList.size() > 0)
                models.addAll(attrList);

            tempSift.put(ATTR, models);
        }

    }

    public void copyTempSiftToSift() {
        // resetSift may clear flags on nodes that tempSift also holds, so putGroup, putType and
        // the loop below set them true again.
        resetSift();

        CategoryModel temp = (CategoryModel) tempSift.get(GROUP);
        if (temp != null) {
            putGroup(temp);
        }

        temp = (CategoryModel) tempSift.get(TYPE);
        if (temp != null) {
            // sift was just cleared, so putType finds no previous type and clears no attributes.
            putType(temp);
        }

        List<CategoryModel> attrList = getAttrs(true);
        if (attrList != null && attrList.size() > 0) {
            for (CategoryModel model : attrList) {
                model.isSelected = true;
            }
            // The temporary list itself becomes the committed list; tempSift.clear() below drops
            // only the map entry, so the list stays intact.
            putAttrs(attrList);
        }

        tempSift.clear();

    }

    public void backToOriginal() {
        // Sets the committed selection's flags back to true, for example after temporary edits
        // cleared them on shared nodes; flags set only by temporary edits stay as they are.
        CategoryModel temp = getGroup();
        if (temp != null) {
            temp.isSelected = true;
        }

        temp = getType(false);
        if (temp != null) {
            temp.isSelected = true;
        }

        List<CategoryModel> attrList = getAttrs(false);
        if (attrList != null && attrList.size() > 0) {
            for (CategoryModel model : attrList) {
                model.isSelected = true;
            }
        }
    }

    /**
     * 设置上下文
     *
     * @param parent
     * @param data
     */
    private void setParent(CategoryModel parent, List<CategoryModel> data) {
        // Root nodes get a null group, so group.group on a root-level node throws.
        if (data != null) {
            for (CategoryModel model : data) {
                model.group = parent;

                setParent(model, model.children);
            }
        }
    }

    /**
     * 获取分类树，本地没有时从网络请求
     *
     * @param cb
     */
    public static void requestCategoryTree(final HttpCallBack cb) {
        // Runs on a new thread; on a cache hit cb.onSuccess runs on that thread. The result only
        // goes to cb: this method does not call setTree.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CategoryTreeResp resp = (CategoryTreeResp) FileUtils.getObject("category");
                if (resp == null) {
                    FiccRequest.getInstance().get("/categorytree", null, CategoryTreeResp.class, new Response
                            .Listener<CategoryTreeResp>() {
                        @Override
                        public void onResponse(CategoryTreeResp response) {
                            // A missing body or a null result list counts as failure, reported
                            // with a null error.
                            if (response == null || response.result == null) {
                                cb.onFailed(null);
                                return;
                            }
                            cb.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cb.onFailed(error);
                        }
                    });
                } else {
                    cb.onSuccess(resp);
                }
            }
        }).

                start();
    }

    // ////////////////////////////////////////
    // ///////////        筛选条件       ///////
    // ////////////////////////////////////////

    public Map<String, Object> buildParams() {
        // Example: type id 12, group id 3, selected attribute ids 7 and 9 give cid=12, sid=3,
        // pids="7,9".
        Map<String, Object> params = new HashMap<String, Object>();
        CategoryModel type = getType(false);
        CategoryModel group = getGroup();

        if (type != null) {
            params.put("cid", type.id);
        }

        if (group != null) {
            params.put("sid", group.id);
        }

        List<CategoryModel> attrList = (List<CategoryModel>) sift.get(ATTR);
        if (attrList != null && attrList.size() > 0) {
            StringBuilder attrs = new StringBuilder();
            for (CategoryModel model : attrList) {
                // Only attributes still flagged as selected are sent.
                if (model.isSelected)
                    attrs.append(model.id + ",");
            }

            // The substring drops the trailing comma; when nothing was appended, pids is left out
            // entirely.
            if (attrs.toString().length() > 0)
                params.put("pids", attrs.toString().substring(0, attrs.toString().length() - 1));
        }

        return params;
    }

    public void setRequireCount(List<RequireCountModel> datas) {
        // Each call replaces all counts; a later model with the same key overwrites an earlier
        // one.
        if (requireCountModels != null) {
            requireCountModels.clear();
        } else {
            requireCountModels = new HashMap<>();
        }

        if (datas == null || datas.size() == 0) {
            return;
        }

        for (RequireCountModel model : datas) {
            requireCountModels.put(model.key, model.items);
        }

    }

    public String getCount(CategoryModel model) {
        if (requireCountModels == null || requireCountModels.size() == 0) {
            return "";
        }

        List<RequireCountModel.Item> datas = null;
        // Groups (level "1") look up the "sid" counts and types (level "2") the "cid" counts;
        // every other level returns "".
        if ("1".equals(model.level)) {
            datas = requireCountModels.get("sid");
        } else if ("2".equals(model.level)) {
            datas = requireCountModels.get("cid");
        }

        if (datas == null || datas.size() == 0) {
            return "";
        }

        // Returns the count of the first item whose value equals the model id, or "" when none
        // matches.
        for (RequireCountModel.Item item : datas) {
            if (item.value.equals(model.id))
                return item.count;

        }

        return "";
    }

    /**
     * 释放所有相关的资源
     */
    public void release() {
        sift.clear();

        if (categoryTreeResp != null && categoryTreeResp.result != null) {
            // Empties the root list in place rather than dropping the response, so getTree then
            // returns an empty list and init does not reload from the cache.
            categoryTreeResp.result.clear();
        }
    }

    public int getReference() {
        return referenceCount;
    }

    public void deleteReference() {
        referenceCount--;
        // Cleanup runs only when the count hits exactly zero; extra calls push it negative and
        // clear nothing.
        if (referenceCount == 0) {
            if (sift != null) {
                sift.clear();
            }
            // Clears the flags across the whole tree, not only on the nodes that were in sift.
            resetSift(getTree());
        }

    }

    public static String getCatogeryIcon(String id) {
        if (categoryTreeResp == null) {
            return "";
        }
        // categoryTreeResp becomes non-null only in init or setTree, and both run with the
        // instance created, so instance is set here.
        CategoryModel model = instance.getCategory(id, categoryTreeResp.result);
        return model == null ? "" : model.icon;
    }

    public static String getCatogeryName(String id) {
        if (categoryTreeResp == null) {
            return "";
        }
        CategoryModel model = instance.getCategory(id, categoryTreeResp.result);
        return model == null ? "" : model.name;
    }

    public boolean containAttr(String id) {
        List<CategoryModel> list = (List<CategoryModel>) sift.get(ATTR);
        if (list == null || list.size() == 0) {
            return false;
        }
        boolean isContain = false;
        for (CategoryModel model : list) {
            // An id counts only while its node is still flagged as selected.
            if (model.isSelected && model.id.equals(id)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    public static List<String> userCategory;

    public static List<String> getSiftUserCategory() {
        if (categoryTreeResp == null) {
            return null;
        }
        // Built once and then reused; a later setTree does not rebuild it.
        if (userCategory == null) {
            userCategory = new ArrayList<>();
            // Each entry is "id,name"; this first entry has an empty id before the comma.
            userCategory.add(",全部");
            for (CategoryModel model : categoryTreeResp.result) {
                userCategory.add(model.id + "," + model.name);
            }
        }
        return userCategory;
    }
}
