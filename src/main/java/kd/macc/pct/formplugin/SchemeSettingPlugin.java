/*
 * Manages saved query schemes on a page through a QuerySchemeHolder that is rebuilt from the view
 * and this plugin's two sets on every call. New data loads the scheme list, binding applies the
 * default scheme, and clicking a row in the scheme grid switches to that scheme. Successful save,
 * delete, save-as and reset operations are routed to the holder, and save-as and reset then call
 * the page refresh hook. Apart from those sets, the plugin keeps its state in the page cache: a
 * scheme-switch flag and a close-confirmation flag that beforeClosed and confirmCallBack share to
 * prompt once about unsaved changes.
 */
package kd.macc.pct.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String SAVE_SCHEME_OP_KEY = "savescheme";
    private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
    private static final String ADD_SCHEME_OP_KEY = "addscheme";
    /**
     * Matched as is against the operate key that afterDoOperation passes to handleSchemeOperation.
     */
    private static final String RESET_SCHEME_OP_KEY = "resetcheme";
    protected static final String SCHEME_ENTRY_KEY = "scheme_entry";
    /**
     * Page cache key that holds "1" only while entryRowClick runs the holder's setScheme, and "0"
     * once that call has ended.
     */
    protected static final String SCHEME_CUT_KEY = "scheme_cut";

    private static final String BUTTONAP_KEY = "buttonap";

    /**
     * Entity names handed to every new holder through addRemoveEntities; a HashSet, so duplicates
     * from the constructor collapse.
     */
    private Set<String> removeEntities = new HashSet<>(10);
    /**
     * Filled from the constructor's notSaveEntities argument and passed to each holder one entry
     * at a time through addNotSaveFields.
     */
    private Set<String> notSaveFields = new HashSet<>(10);

    /**
     * When false, beforeClosed returns at once and the unsaved-changes prompt never appears.
     */
    private boolean changeTip = true;

    public SchemeSettingPlugin() {
        super();
    }

    /**
     * Copies the given collections into this plugin's own sets; a null collection simply leaves
     * its set empty.
     */
    public SchemeSettingPlugin(Collection<String> removeEntities, Collection<String> notSaveEntities, boolean changeTip) {
        super();
        if (removeEntities != null) {
            this.removeEntities.addAll(removeEntities);
        }
        if (notSaveEntities != null) {
            this.notSaveFields.addAll(notSaveEntities);
        }
        this.changeTip = changeTip;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        QuerySchemeHolder holder = getSchemeQueryHolder();
        holder.initSchemesList();
        reloadPageDyn();
    }

    /**
     * A new holder is built on every call, so the holder carries no state between calls; the sets
     * are copied in only when non-empty, and removeEntities is handed over as a fresh ArrayList.
     */
    protected QuerySchemeHolder getSchemeQueryHolder() {
        QuerySchemeHolder holder = new QuerySchemeHolder(getView());
        if (!CadEmptyUtils.isEmpty(notSaveFields)) {
            for (String entity : notSaveFields) {
                holder.addNotSaveFields(entity);
            }
        }
        if (!CadEmptyUtils.isEmpty(removeEntities)) {
            holder.addRemoveEntities(new ArrayList<>(removeEntities));
        }
        return holder;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuerySchemeHolder holder = getSchemeQueryHolder();
        holder.setDefaultScheme();
        afterSelScheme();
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(SCHEME_ENTRY_KEY);
        entryGrid.addRowClickListener(this);

        Button defaultBtn = this.getView().getControl(BUTTONAP_KEY);
        defaultBtn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();


        // Only the buttonap button is handled here; other controls fall through with no effect.
        if (BUTTONAP_KEY.equals(source.getKey())) {
            EntryGrid entryGrid = this.getView().getControl(SCHEME_ENTRY_KEY);
            int selectRows[] = entryGrid.getSelectRows();
            // Returning on an empty selection keeps selectRows[0] from being read out of bounds;
            // for selected rows {2, 5} the grid is reset to row 2 alone.
            if (selectRows.length < 1)
                return;
            // 重新选中第一个已选行
            entryGrid.selectRows(selectRows[0]);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // A null operation result counts as failure, so only successful operations reach the
        // scheme handlers.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
            return;
        }
        String opKey = event.getOperateKey();
        handleSchemeOperation(opKey, event);
    }

    /**
     * 当前页面的查询方案的操作
     *
     * @param opKey
     * @param event
     */
    protected void handleSchemeOperation(String opKey, AfterDoOperationEventArgs event) {
        // opKey must not be null, because a switch on a null String throws NullPointerException;
        // keys that match no case do nothing.
        switch (opKey) {
            case SAVE_SCHEME_OP_KEY:
                //保存方案
                this.handleSaveScheme();
                break;
            case DELETE_SCHEME_OP_KEY:
                // 删除方案
                this.handleDeleteScheme(event);
                break;
            case ADD_SCHEME_OP_KEY:
                // 另存方案
                this.handleAddScheme();
                break;
            case RESET_SCHEME_OP_KEY:
                // 还原方案
                this.handleResetScheme();
                break;
            default:
                break;
        }
    }

    /**
     * Saves through the holder and reports success without reloading the page.
     */
    private void handleSaveScheme() {
        QuerySchemeHolder holder = getSchemeQueryHolder();
        holder.saveScheme();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SchemeSettingPlugin_0", "macc-aca-formplugin", new Object[0]));
    }

    /**
     * Runs after the delete operation has already succeeded; with no grid row selected it shows
     * its own tip and turns off the operation's message, so the user sees only the tip.
     */
    private void handleDeleteScheme(AfterDoOperationEventArgs event) {
        EntryGrid entryGrid = this.getView().getControl(SCHEME_ENTRY_KEY);
        int selectRows[] = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "SchemeSettingPlugin_1", "macc-aca-formplugin", new Object[0]));
            event.getOperationResult().setShowMessage(false);
            return;
        }
        QuerySchemeHolder holder = getSchemeQueryHolder();
        // deleteScheme takes no row index, so it relies on the holder reading the selection from
        // the view.
        holder.deleteScheme();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "SchemeSettingPlugin_2", "macc-aca-formplugin", new Object[0]));
    }

    /**
     * After save-as and reset the scheme content changes, so both call reloadPageDyn for the
     * subclass to redraw.
     */
    private void handleAddScheme() {
        QuerySchemeHolder holder = getSchemeQueryHolder();
        holder.addScheme();
        this.reloadPageDyn();
    }

    private void handleResetScheme() {
        QuerySchemeHolder holder = getSchemeQueryHolder();
        holder.resetScheme();
        this.reloadPageDyn();
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((EntryGrid) e.getSource()).getKey();
        if (SCHEME_ENTRY_KEY.equals(key)) {
            // The finally block puts the flag back to "0" even if setScheme throws; in that case
            // the exception carries past the hook and the changed-flag reset below.
            try {
                this.getPageCache().put(SCHEME_CUT_KEY, "1");
                QuerySchemeHolder holder = this.getSchemeQueryHolder();
                holder.setScheme(e.getRow());
            } finally {
                this.getPageCache().put(SCHEME_CUT_KEY, "0");
            }

            afterSelScheme();
            // Clearing the flag here keeps a scheme switch from triggering the close prompt.
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // Trace for callback "close": Yes stores "true" before close(), so the beforeClosed that
        // close() triggers sees the flag and does not prompt again; Cancel stores "false", keeping
        // the next close attempt prompting; any other result stores "true" without closing.
        if (e.getCallBackId().equals("close")) {
            boolean isClose = true;
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().put("isclose", String.valueOf(true));
                this.getView().close();
            } else if (MessageBoxResult.Cancel.equals(result)) {
                isClose = false;
            }
            this.getView().getPageCache().put("isclose", String.valueOf(isClose));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (!this.changeTip) {
            return;
        }
        // Prompts only when the model has changes and no earlier confirmation stored "true" under
        // isclose; the close is then cancelled and left to confirmCallBack.
        boolean isDataChange = this.getModel().getDataChanged();
        boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
        if (isDataChange && !isClose) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Button captions are keyed by the MessageBoxResult values that confirmCallBack
            // compares against.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SchemeSettingPlugin_3", "macc-aca-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SchemeSettingPlugin_4", "macc-aca-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SchemeSettingPlugin_5", "macc-aca-formplugin", new Object[0]);
            this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
            e.setCancel(true);
        }
    }

    /**
     * 刷新页面的方式
     */
    protected void reloadPageDyn() {

    }

    /**
     * Empty hook run after the default scheme is applied and after each row switch, before the
     * changed flag is cleared.
     */
    protected void afterSelScheme() {

    }

}
