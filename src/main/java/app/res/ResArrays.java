/*
 * Re-exports the app module's generated string-array resource ids under the same names, so code
 * outside the generated R class can refer to the key lists through one fixed class. Each field is
 * a plain int copy of an R.array id; turning it into strings still needs a Resources lookup such
 * as getStringArray.
 */
package app.res;

import com.sm3.utba.anycall.R;

/**
 * String-array ids read by com.sm3.model.AppSync (JSON and query key lists).
 */
public final class ResArrays {
    /**
     * Each name must match a declared array resource exactly, including the mixed case of
     * pageInfo_keys and productStatus_keys, or the R.array reference fails to compile.
     */
    public static final int api_login_params = R.array.api_login_params;
    public static final int api_login_result = R.array.api_login_result;
    public static final int api_param_keys = R.array.api_param_keys;
    public static final int app_setting_attach_keys = R.array.app_setting_attach_keys;
    public static final int app_setting_keys = R.array.app_setting_keys;
    public static final int article_attach_keys = R.array.article_attach_keys;
    public static final int articles_keys = R.array.articles_keys;
    public static final int basket_keys = R.array.basket_keys;
    public static final int basket_upload_keys = R.array.basket_upload_keys;
    public static final int buyers_keys = R.array.buyers_keys;
    public static final int category_keys = R.array.category_keys;
    public static final int company_contact_keys = R.array.company_contact_keys;
    public static final int company_info_keys = R.array.company_info_keys;
    public static final int company_keys = R.array.company_keys;
    public static final int company_param = R.array.company_param;
    public static final int contact_attach_keys = R.array.contact_attach_keys;
    public static final int contacts_keys = R.array.contacts_keys;
    public static final int currency_keys = R.array.currency_keys;
    public static final int feature_attach_keys = R.array.feature_attach_keys;
    public static final int feature_keys = R.array.feature_keys;
    public static final int filter_group_keys = R.array.filter_group_keys;
    public static final int order_info_keys = R.array.order_info_keys;
    public static final int pageInfo_keys = R.array.pageInfo_keys;
    public static final int productStatus_keys = R.array.productStatus_keys;
    public static final int product_attach_keys = R.array.product_attach_keys;
    public static final int products_keys = R.array.products_keys;
    public static final int promoType_keys = R.array.promoType_keys;
    public static final int tags_keys = R.array.tags_keys;
}
