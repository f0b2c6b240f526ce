/*
 * Resolves widget theme resources from either an installed theme package or a theme folder
 * unpacked under shared storage. Installed themes are found by a declared permission or meta-data
 * value matching the widget size chosen by the static theme type. Folder themes are the direct
 * subdirectories of the theme root, and getThemeList merges both kinds, dropping a folder whose
 * name equals a listed package. Ids, layouts, colors, integers, dimensions and drawables come from
 * the Resources of mCurrentTheme, and the color, integer, dimension and drawable lookups retry in
 * the default package when a name is missing, switching the current theme to do so. Selecting a
 * folder theme records it in mCurrentFolder while mCurrentTheme reverts to the default package, so
 * image paths point into the folder while other resources come from the default package.
 */
package com.telredex.app.theme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThemeManager {

    /**
     * Installed packages count as themes when they declare one of these permission names or carry
     * it as a meta-data value; the S name selects small-widget themes and the L name large-widget
     * ones.
     */
    private final static String CUSTOM_PERMISSION_S = "com.telredex.app.themedday.theme.V2";
    private final static String CUSTOM_PERMISSION_L = "com.telredex.app.themedday.theme.V1";
    /**
     * Package used for every fallback lookup and whose resources serve folder themes.
     */
    private final static String DEFAULT_THEME_PACKAGE = "com.telredex.app.themedday";

    public final static String PATH_MANIFEST = "/AndroidManifest.xml";
    public final static String PATH_COLORS = "/res/values/colors.xml";
    public final static String PATH_STRINGS = "/res/values/strings.xml";

    private PackageManager mPackageManager = null;
    private String mCurrentTheme = null;
    private Resources mCurrentThemeResource = null;
    private String mCurrentFolder = null;
    /**
     * Root holding one subfolder per unpacked theme, each mirroring an APK layout such as
     * <folder>/res/values/strings.xml and <folder>/res/drawable-hdpi/<name>.png; resolved once per
     * instance from the external storage directory.
     */
    public String DEFAULT_ZIP_PATH = Environment.getExternalStorageDirectory() + "/iconnect/themedday/.theme";

    /**
     * Static, so a value set through any instance selects the widget size for all of them; any
     * value other than LARGET_WIDGET takes the small-widget branch in getThemePkgList.
     */
    private static int mCurrentThemeType = 0;
    public static final int LARGET_WIDGET = 0;
    public static final int SMALL_WIDGET = 1;

    /**
     * Starting on the default package loads mCurrentThemeResource before any lookup method
     * dereferences it.
     */
    public ThemeManager(PackageManager pm) {
        mPackageManager = pm;
        setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
    }

    public void setCurrentThemeType(int type){
        mCurrentThemeType = type;
    }

    /**
     * For a folder theme the recursive call overwrites mCurrentTheme with the default package, so
     * setCurrentTheme("blue", false) leaves getCurrentTheme returning the default package and
     * mCurrentFolder holding "blue". An APK theme whose package is not installed also ends on the
     * default package. Selecting an APK theme leaves mCurrentFolder as it was.
     */
    public void setCurrentTheme(String themePkgName,boolean isApk) {
        mCurrentTheme = themePkgName;
        if (!isApk) {
            // Zip themes remember their folder and use the default package's resources
            mCurrentFolder = themePkgName;
            setCurrentTheme(DEFAULT_THEME_PACKAGE, true);
        } else {
            try {
                mCurrentThemeResource = mPackageManager.getResourcesForApplication(mCurrentTheme);
            } catch (PackageManager.NameNotFoundException e) {
                setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            }
        }
    }

    public String getCurrentTheme() {
        return mCurrentTheme;
    }

    public String getCurrentThemeName() {
        return getThemeName(mCurrentTheme);
    }

    /**
     * Installed packages are read from their resources. Any other name, or a package without a
     * theme_title string, is treated as a folder under DEFAULT_ZIP_PATH.
     */
    public String getThemeName(String pkgName) {
        String themeName;
        try {
            Resources resources = mPackageManager.getResourcesForApplication(pkgName);
            // getIdentifier returns 0 for a missing theme_title, and getString(0) throws
            // Resources.NotFoundException, which sends the lookup to the folder branch.
            themeName = resources.getString(resources.getIdentifier("theme_title", "string", pkgName));
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            themeName = getStringValue(DEFAULT_ZIP_PATH + "/" + pkgName, "theme_title");
            if(themeName == null)themeName = "No Name";
        }
        return themeName;
    }

    /**
     * isApkType here reflects whether pkgName is installed, so a folder name gives false unless a
     * package of the same name exists.
     */
    public ThemeItem getThemeItem(Context context,String pkgName) {
        return new ThemeItem(pkgName,getThemeName(pkgName),isAppExist(context, pkgName));
    }

    public ThemeItem getDefaultTheme() {
        return new ThemeItem(DEFAULT_THEME_PACKAGE,getThemeName(DEFAULT_THEME_PACKAGE),true);
    }

    /**
     * APK themes are listed first, so a folder whose name equals a listed package is skipped.
     * Folder titles are read straight from strings.xml and stay null when missing, unlike
     * getThemeName, which gives "No Name".
     */
    public ArrayList<ThemeItem> getThemeList() {
        ArrayList<ThemeItem> themeList = new ArrayList<ThemeItem>();

        ArrayList<String> apkList = getThemePkgList();
        for(String pkgName:apkList) {
            themeList.add(new ThemeItem(pkgName,getThemeName(pkgName),true));
        }

        String[] zipList = getZipTypeThemeList();
        if(zipList != null){
            for(String foldername:zipList){

                boolean bFind = false;
                for(ThemeItem item:themeList){
                    if(foldername.equals(item.pkgName)){
                        bFind = true;
                        break;
                    }
                }

                if(!bFind){
                    themeList.add(new ThemeItem(foldername,getStringValue(DEFAULT_ZIP_PATH + "/" + foldername, "theme_title"),false));
                }
            }
        }
        return themeList;
    }

    /**
     * Returns null when the theme root is absent or cannot be listed, and an empty array when it
     * holds no folders.
     * Loose files are ignored.
     */
    public String[] getZipTypeThemeList(){
        File root = new File(DEFAULT_ZIP_PATH);
        if (!root.exists()) return null;

        ArrayList<String> zipList = new ArrayList<String>();
        File[] list = root.listFiles();
        if (list == null) return null;
        for(File file:list){
            if(file.isDirectory()){
                zipList.add(file.getName());
            }
        }

        return zipList.toArray(new String[zipList.size()]);
    }

    public ArrayList<String> getThemePkgList() {
        ArrayList<String> themeList = new ArrayList<String>();

        // GET_PERMISSIONS fills pi.permissions with the permissions each package declares and
        // GET_META_DATA fills applicationInfo.metaData; both checks below depend on these flags.
        List<PackageInfo> packs = mPackageManager.getInstalledPackages(
                PackageManager.GET_PERMISSIONS |
                        PackageManager.GET_META_DATA
        );
        for (PackageInfo pi : packs) {
            // A package matches by declaring the permission or, failing that, by a meta-data entry
            // theme1 (large) or theme2 (small) whose value is the permission name; bFind keeps a
            // package that matches both ways from being listed twice.
            if(mCurrentThemeType == LARGET_WIDGET){
                boolean bFind = false;
                if (pi.permissions != null) {
                    for (PermissionInfo pinfo : pi.permissions) {
                        if (CUSTOM_PERMISSION_L.equals(pinfo.name)) {
                            themeList.add(pi.packageName);
                            bFind = true;
                            break;
                        }
                    }
                }

                if(!bFind){
                    if(pi.applicationInfo.metaData != null){
                        String value = pi.applicationInfo.metaData.getString("theme1");
                        if(CUSTOM_PERMISSION_L.equals(value)){
                            themeList.add(pi.packageName);
                        }
                    }
                }
            }else{
                boolean bFind = false;
                if (pi.permissions != null) {
                    for (PermissionInfo pinfo : pi.permissions) {
                        if (CUSTOM_PERMISSION_S.equals(pinfo.name)) {
                            themeList.add(pi.packageName);
                            bFind = true;
                            break;
                        }
                    }
                }

                if(!bFind){
                    if(pi.applicationInfo.metaData != null){
                        String value = pi.applicationInfo.metaData.getString("theme2");
                        if(CUSTOM_PERMISSION_S.equals(value)){
                            themeList.add(pi.packageName);
                        }
                    }
                }
            }
        }
        return themeList;
    }

    /**
     * Returns 0 when the current package has no such id; there is no fallback to the default
     * package.
     */
    public int getId(String name) {
        return mCurrentThemeResource.getIdentifier(name, "id", mCurrentTheme);
    }

    /**
     * The RemoteViews names mCurrentTheme as its package, so the host inflates the layout from
     * that package.
     */
    public RemoteViews getView(String name) {
        int resId = mCurrentThemeResource.getIdentifier(name, "layout", mCurrentTheme);
        if (resId == 0) return null;
        return new RemoteViews(mCurrentTheme,resId);
    }

    /**
     * Folder "blue" and name "bg" give DEFAULT_ZIP_PATH/blue/res/drawable-hdpi/bg.png; only the
     * hdpi folder is consulted.
     */
    public Bitmap getBitmap(Context context,String name) {
        String bitmpath = DEFAULT_ZIP_PATH + "/" + mCurrentFolder + "/res/drawable-hdpi/"+name+".png";
        Log.d("tag", "bitmpath path "+ bitmpath);
        return BitmapHelper.bitmapFromFilePath(context, bitmpath,false);
    }

    /**
     * Same path as getBitmap, turned into a Uri by BitmapHelper.
     */
    public Uri getImagePathUri(Context context,String name) {
        String imgpath = DEFAULT_ZIP_PATH + "/" + mCurrentFolder + "/res/drawable-hdpi/"+name+".png";
        Log.d("tag", "image Path "+ imgpath);
        return BitmapHelper.geImageUriFromFile(context, imgpath);
    }

    /**
     * Builds the path without checking that the file exists.
     */
    public String getImagePath(String name) {
        String path = DEFAULT_ZIP_PATH + "/" + mCurrentFolder + "/res/drawable-hdpi/"+name+".png";
        Log.d("tag", "path "+ path);
        return path;
    }

    /**
     * isApk picks the source: true reads the current package's resources, false reads the PNG from
     * the current folder.
     */
    public Drawable getDrawable(Context context, String name, boolean nullIfNotExist,boolean isApk) {
        Drawable drawable;
        if(isApk) {
            int id = mCurrentThemeResource.getIdentifier(name, "drawable", mCurrentTheme);
            try {
                drawable = mCurrentThemeResource.getDrawable(id);
            } catch (Resources.NotFoundException e) {
                if (nullIfNotExist)
                    drawable = null;
                else {
                    // Retries in the default package with nullIfNotExist set to true, so a second
                    // miss returns null instead of recursing again, then reselects the previous
                    // package.
                    String currentTheme = getCurrentTheme();
                    setCurrentTheme(DEFAULT_THEME_PACKAGE, true);
                    drawable = getDrawable(context, name, true,true);
                    setCurrentTheme(currentTheme, true);
                }
            }
        }else{
            String path = DEFAULT_ZIP_PATH + "/" + mCurrentFolder + "/res/drawable-hdpi/"+name+".png";
            drawable = BitmapHelper.drawableFromFile(context, path);
        }

        return drawable;
    }

    /**
     * Returns a resource id rather than a Drawable. When the current package lacks the name, the
     * default package is selected and searched; when that lacks it too, the default check in the
     * catch ends the recursion and 0 is returned.
     */
    public int getDrawable(String name) {
        int id = mCurrentThemeResource.getIdentifier(name, "drawable", mCurrentTheme);
        try{
            Log.d("tag","current theme " + mCurrentTheme);
            // Throws NotFoundException for the 0 that getIdentifier gives a name the theme lacks
            mCurrentThemeResource.getResourceName(id);
        }catch(Resources.NotFoundException e){
            if (DEFAULT_THEME_PACKAGE.equals(mCurrentTheme)) return id;
            setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            id = getDrawable(name);
        }
        return id;
    }

    /**
     * An absent name makes getIdentifier return 0, and getColor(0) throws NotFoundException. The
     * lookup then runs against the default package and switches back to the theme that was current
     * before. A name the default package lacks too throws NotFoundException, as do getInteger,
     * getDimen and getDimenSize.
     */
    public int getColor(String name) {
        int id = mCurrentThemeResource.getIdentifier(name, "color", mCurrentTheme);
        int ret;
        try{
            ret = mCurrentThemeResource.getColor(id);
        }catch (Resources.NotFoundException e){
            String currentTheme = getCurrentTheme();
            if (DEFAULT_THEME_PACKAGE.equals(currentTheme)) throw e;
            setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            ret = getColor(name);
            setCurrentTheme(currentTheme,true);
        }
        return ret;
    }

	/**
	 * Same fallback as getColor, for integer resources.
	 */
	public int getInteger(String name) {
		int id = mCurrentThemeResource.getIdentifier(name, "integer", mCurrentTheme);
		Log.d("tag", "int id="+id);
        int ret;
		try{
			ret = mCurrentThemeResource.getInteger(id);
		}catch (Resources.NotFoundException e){
            String currentTheme = getCurrentTheme();
            if (DEFAULT_THEME_PACKAGE.equals(currentTheme)) throw e;
            setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            ret = getInteger(name);
			setCurrentTheme(currentTheme,true);

		}
		return ret;
	}

    /**
     * getDimensionPixelOffset truncates the pixel value, so 10.6px gives 10.
     */
    public int getDimen(String name) {
        int id = mCurrentThemeResource.getIdentifier(name, "dimen", mCurrentTheme);
        int ret;
        try{
            ret = mCurrentThemeResource.getDimensionPixelOffset(id);
        }catch (Resources.NotFoundException e){
            String currentTheme = getCurrentTheme();
            if (DEFAULT_THEME_PACKAGE.equals(currentTheme)) throw e;
            setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            ret = getDimen(name);
            setCurrentTheme(currentTheme,true);

        }
        return ret;
    }

    /**
     * getDimensionPixelSize rounds instead, so 10.6px gives 11, and a nonzero dimension yields at
     * least 1 pixel.
     */
    public int getDimenSize(String name) {
        int id = mCurrentThemeResource.getIdentifier(name, "dimen", mCurrentTheme);
        int ret;
        try{
            ret = mCurrentThemeResource.getDimensionPixelSize(id);
        }catch (Resources.NotFoundException e){
            String currentTheme = getCurrentTheme();
            if (DEFAULT_THEME_PACKAGE.equals(currentTheme)) throw e;
            setCurrentTheme(DEFAULT_THEME_PACKAGE,true);
            ret = getDimenSize(name);
            setCurrentTheme(currentTheme,true);

        }
        return ret;
    }

    /**
     * sPath is a theme folder; returns the package attribute of the first manifest element in its
     * AndroidManifest.xml. Parse errors, and a file without a manifest element (item(0) gives
     * null, so the next line throws), are swallowed and give null.
     */
    public String getPackageName(String sPath) {
        File mFile = new File(sPath + PATH_MANIFEST);
        if (!mFile.exists())
            return null;
        try (FileInputStream mFileInput = new FileInputStream(mFile)) {
            DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
            // Theme files come from shared storage, so external entities are not resolved
            try {
                mDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                mDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            mDocBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
            Document mDoc = mDocBuilder.parse(mFileInput);
            Node node = mDoc.getElementsByTagName("manifest").item(0);
            node = node.getAttributes().getNamedItem("package");
            if (node != null)
                return node.getTextContent();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * apkPath is a theme folder, so the lookup reads <apkPath>/res/values/strings.xml.
     */
    public String getStringValue(String apkPath, String wordName) {
        String stringsPath = apkPath + PATH_STRINGS;
        return getStringFromStrings(stringsPath,wordName);
    }

    /**
     * Returns the text of the first matching string element, e.g. <string
     * name="theme_title">Blue</string> gives "Blue" for wordName "theme_title"; null when the file
     * is missing, cannot be parsed or has no match.
     */
    public String getStringFromStrings(String path, String wordName) {
        File mFile = new File(path);
        if (!mFile.exists()) {
            Log.d("tag", "file not exist");
            return null;
        }
        try (FileInputStream mFileInput = new FileInputStream(mFile)) {
            DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
            // Theme files come from shared storage, so external entities are not resolved
            try {
                mDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                mDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            mDocBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
            Document mDoc = mDocBuilder.parse(mFileInput);

            Node resourceInfo = mDoc.getElementsByTagName("resources").item(0);

            NodeList nodeList = resourceInfo.getChildNodes();

            // Only direct children of the first resources element are scanned, so nested elements
            // are not searched.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // The node-name check must come first because text and comment nodes have null
                // attributes, and getNamedItem below would throw on them.
                if (!"string".equals(node.getNodeName()))
                    continue;
                Node nodeName = node.getAttributes().getNamedItem("name");
                if (nodeName != null && wordName.equals(nodeName.getTextContent())) {
                    return node.getTextContent();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * zipname is a folder name relative to DEFAULT_ZIP_PATH; an absent folder is ignored.
     */
    public void removeThemeFolder(String zipname){
        String path = DEFAULT_ZIP_PATH +"/"+zipname;
        Log.d("tag","delete Path " + path);
        File folder = new File(path);
        if(folder.exists()){
            Log.d("tag","file exit");
            deleteRecursive(folder);
        }

    }
    /**
     * Children are deleted before their parent because File.delete fails on a directory that still
     * has entries. Failed deletes, and folders that cannot be listed, are silent.
     */
    private void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (fileOrDirectory.isDirectory() && children != null) {
            for (File child : children){
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns false for null or an uninstalled package; otherwise it compares the package name the
     * system returns with the one asked for.
     */
    public static boolean isAppExist(Context context, String packageName) {
        if (packageName == null) return false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return packageInfo.applicationInfo.packageName.equals(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Inner non-static class, so each instance needs an enclosing ThemeManager. pkgName holds a
     * package name for APK themes and a folder name for folder themes, and isApkType tells which.
     */
    public class ThemeItem{
        public ThemeItem(String pkgName,String themeName,boolean isApkType){
            this.pkgName = pkgName;
            this.themeName = themeName;
            this.isApkType = isApkType;
        }
        public String pkgName;
        public String themeName;
        public boolean isApkType;
    }

}
