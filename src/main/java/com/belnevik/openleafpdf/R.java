package com.belnevik.openleafpdf;

public final class R {
    private R() {}
    public static final class style { public static int AppTheme = 2131558405; private style() {} }
    public static final class drawable { public static int ic_leaf = 2131165298; private drawable() {} }
    public static final class xml { public static int share_paths = 2131689472; private xml() {} }
}
