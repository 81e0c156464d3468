/*
 * Mutable record for one source file and its tab, whose three flags tell
 * TabbedPaneContents.updateTabAndContents to update, clear or add a tab.
 */
package lansalio.sls.framework.common;

public class SourceCordData {

    public String key;
    public String fileName;         // ファイル名
    public String absolutePath;     // 絶対パス
    public String lastModified;     // 最終更新日時


    public String contents;         // コンテンツ

    public boolean isDelete;        // 削除フラグ
    public boolean isAppend;        // 追加フラグ
    public boolean isUpdate;        // アップデートフラグ

    public String title;            // タブのタイトル

    public TabbedPaneContents.OriginalContents component;

    enum FileState {normal, update, stop};

    public FileState fileState = FileState.normal;

    /**
     * Returns true when any of the five text fields is null; title and component are not checked.
     */
    public boolean isNull() {

        if ( key == null ||
                fileName == null ||
                absolutePath == null ||
                lastModified == null ||
                contents == null ) {

            return true;
        }
        return false;
    }

    /**
     * updateTabAndContents calls this with false once it has handled a record.
     */
    public void setAllFlg(boolean b) {

        this.isDelete = b;
        this.isAppend = b;
        this.isUpdate = b;
    }
}
