// The in-process host stand-in: an open form (view) running its plug-ins and recording what a person sees.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.op.OperationRunner;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * An open form. The host creates the plug-ins named by the form metadata, binds them to this view
 * and fires their events in the host's order; what a person would see (notifications, messages,
 * confirm boxes, forms shown, visibility, enabled state, ...) is recorded here for tests.
 * <p>
 * A business error (KDBizException) escaping a person's action is shown as an error
 * notification, as the platform does; other exceptions propagate.
 */
public class FormView implements IFormView {

    /** Nesting depth of host actions on this thread: only the outermost one shows business errors. */
    private static final ThreadLocal<int[]> ACTION_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    protected DataModel model;

    private final List<Notice> notices = new CopyOnWriteArrayList<>();
    private final List<ConfirmBox> confirms = new CopyOnWriteArrayList<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<OperationResult> operationResults = new CopyOnWriteArrayList<>();
    private final List<OperationResult> shownOperationResults = new CopyOnWriteArrayList<>();
    private final List<String> updatedKeys = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> visible = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Boolean> enabled = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile LocaleString formTitle;
    private volatile boolean closed;
    private volatile Object returnData;

    protected FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getAppId() == null && meta.getApp() != null) {
            parameter.setAppId(meta.getApp());
        }
        if (parameter.getCaption() == null) {
            parameter.setCaption(meta.getCaption() != null ? meta.getCaption() : meta.getFormId());
        }
    }

    // ---------------------------------------------------------------- opening

    /** Class names of the plug-ins this view runs. */
    protected List<String> pluginClassNames() {
        return meta.getPlugins();
    }

    /** Creates the plug-ins and fires the open events: initialize, registerListener, data, bind. */
    void open() {
        action(() -> {
            for (String className : pluginClassNames()) {
                plugins.add(createPlugin(className));
            }
            EventObject e = new EventObject(this);
            fire(p -> p.initialize());
            fire(p -> p.registerListener(e));
            loadData();
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
            afterBind();
        });
    }

    private AbstractFormPlugin createPlugin(String className) {
        try {
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            AbstractFormPlugin formPlugin = (AbstractFormPlugin) plugin;
            formPlugin.setView(this);
            return formPlugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className + " of form " + meta.getFormId(), e);
        }
    }

    /** Creates or loads the data: a new object of the form's entity, or the one whose pk the parameter names. */
    protected void loadData() {
        if (meta.getEntity() == null) {
            return;
        }
        model = new DataModel(this, meta.getEntity());
        Object pk = pkOf(parameter);
        if (pk != null) {
            model.load(pk);
        } else {
            model.createNewData();
            EventObject e = new EventObject(this);
            fire(p -> p.afterCreateNewData(e));
            model.setDataChanged(false);
        }
    }

    /** Runs after afterBindData (lists load their rows here). */
    protected void afterBind() {
    }

    static Object pkOf(FormShowParameter parameter) {
        if (parameter instanceof kd.bos.base.BaseShowParameter) {
            Object pk = ((kd.bos.base.BaseShowParameter) parameter).getPkId();
            if (pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk) && !"0".equals(pk)) {
                return pk;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- plug-in events

    /** Fires an event on every plug-in, in metadata order. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /**
     * Runs a person's action. The outermost action on this thread turns a business error into an
     * error notification (what the person sees); nested ones let it propagate to the caller.
     */
    protected void action(Runnable body) {
        int[] depth = ACTION_DEPTH.get();
        depth[0]++;
        try {
            body.run();
        } catch (KDBizException e) {
            if (depth[0] > 1) {
                throw e;
            }
            notices.add(new Notice("error", e.getMessage()));
        } finally {
            depth[0]--;
        }
    }

    /** The plug-ins of this view, in metadata order. */
    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** The plug-in of that class (or a subclass), or null. */
    public <T> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        synchronized (controls) {
            Control control = controls.get(key);
            if (control == null) {
                control = createControl(key);
                controls.put(key, control);
            }
            return (T) control;
        }
    }

    private Control createControl(String key) {
        String type = meta.getControls().get(key);
        if (type == null) {
            type = defaultControlType(key);
        }
        if (type == null) {
            throw new IllegalStateException("Control '" + key + "' is not declared in forms/" + meta.getFormId() + ".json");
        }
        Control control = newControl(type);
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /** Type of a control the metadata does not declare: an entity field's editor or an entry's grid. */
    protected String defaultControlType(String key) {
        if (key.equals(mainToolbarKey())) {
            return "toolbar";
        }
        if (model == null) {
            return null;
        }
        return model.defaultControlType(key);
    }

    private static Control newControl(String type) {
        switch (type.toLowerCase()) {
            case "basedataedit":
                return new BasedataEdit();
            case "mulbasedataedit":
                return new MulBasedataEdit();
            case "textedit":
            case "field":
                return new TextEdit();
            case "button":
                return new Button();
            case "toolbar":
                return new Toolbar();
            case "entrygrid":
                return new EntryGrid();
            case "billlist":
                return new BillList();
            case "filtergrid":
                return new FilterGrid();
            case "label":
                return new Label();
            case "progressbar":
                return new ProgressBar();
            case "customcontrol":
                return new CustomControl();
            case "reportlist":
                return new kd.bos.report.ReportList();
            case "control":
                return new Control();
            default:
                try {
                    return (Control) Class.forName(type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("Unknown control type " + type, e);
                }
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        if (model == null) {
            throw new IllegalStateException("Form " + meta.getFormId() + " has no data model (no entity)");
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return meta.getEntity() != null ? meta.getEntity() : meta.getFormId();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only appends the parameter to shownForms. The platform's showForm opens the form in the
        // client; here nothing opens until a test calls openShown or openLastShown.
        shownForms.add(parameter);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        action(() -> {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            fire(p -> p.beforeClosed(e));
            if (e.isCancel()) {
                return;
            }
            closed = true;
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (parent != null && callBack != null) {
                parent.closedCallBack(callBack, returnData);
            }
        });
    }

    /** Runs the closedCallBack of the plug-in the callback names (object, else class name). */
    void closedCallBack(CloseCallBack callBack, Object data) {
        action(() -> {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                if (callBack.getPlugin() != null ? callBack.getPlugin() == plugin
                        : plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(e);
                }
            }
        });
    }

    @Override
    public void updateView() {
        // Records an empty key to mark a whole-view update. Unlike the platform, no data is pushed
        // to a client.
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        // Records only the key; no control is refreshed on any client.
        updatedKeys.add(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Only stores the flag per key for getVisible. Nothing is hidden or shown as on the
            // platform, and getControl does not consult this map.
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // Only stores the flag per key for getEnable; no control is locked or unlocked as on
            // the platform.
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        // Kept only for getFormTitle; no page caption changes as on the platform.
        this.formTitle = title;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (source: a FormOperate) on every plug-in; unless cancelled the operation
     * (see doOperation), then afterDoOperation with its result; then the result's message is
     * shown (success or error notification) unless a plug-in turned it off. A cancelled operation
     * returns a failed result and fires no afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormMeta.OperationMeta op = operation(operateKey);
        OperationResult[] result = new OperationResult[1];
        action(() -> {
            FormOperate formOperate = new FormOperate(operateKey, new LocaleString(op.getName()), option,
                    selectedForOperation());
            if (!checkBeforeOperation(op, formOperate)) {
                result[0] = cancelled(op);
                return;
            }
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(formOperate, formOperate.getListSelectedData());
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                result[0] = cancelled(op);
                return;
            }
            result[0] = doOperation(op, formOperate);
            if (result[0] != null) {
                operationResults.add(result[0]);
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(formOperate, operateKey, result[0]);
            fire(p -> p.afterDoOperation(after));
            OperationResult done = result[0];
            if (done != null && done.isShowMessage() && done.getMessage() != null && !done.getMessage().isEmpty()) {
                notices.add(new Notice(done.isSuccess() ? "success" : "error", done.getMessage()));
            }
            afterOperation(op, done);
        });
        return result[0];
    }

    private static OperationResult cancelled(FormMeta.OperationMeta op) {
        OperationResult r = new OperationResult();
        r.setSuccess(false);
        r.setMessage(op.getName() + ": cancelled");
        return r;
    }

    /** The operation of that key from the metadata; refresh and close are known without metadata. */
    protected FormMeta.OperationMeta operation(String operateKey) {
        FormMeta.OperationMeta op = meta.getOperation(operateKey);
        if (op == null) {
            if ("refresh".equals(operateKey) || "close".equals(operateKey)) {
                return FormMeta.builtIn(operateKey);
            }
            throw new IllegalArgumentException("Form " + meta.getFormId() + " has no operation '" + operateKey
                    + "' in forms/" + meta.getFormId() + ".json");
        }
        return op;
    }

    /** The list rows an operation works on (lists only). */
    protected ListSelectedRowCollection selectedForOperation() {
        return new ListSelectedRowCollection();
    }

    /** A check the host makes before the plug-ins see the operation; false stops it. */
    protected boolean checkBeforeOperation(FormMeta.OperationMeta op, FormOperate formOperate) {
        return true;
    }

    /** The operation itself: view-local refresh/close, otherwise the operation pipeline on the form's data. */
    protected OperationResult doOperation(FormMeta.OperationMeta op, FormOperate formOperate) {
        switch (op.getType()) {
            case "close":
                close();
                return null;
            case "refresh":
                updateView();
                return null;
            default:
                DynamicObject[] data = model == null ? new DynamicObject[0] : new DynamicObject[]{model.getDataEntity()};
                return OperationRunner.execute(meta.getFormId(), op.getKey(), data, formOperate.getOption());
        }
    }

    /** Runs after afterDoOperation (lists refresh their rows after a pipeline operation). */
    protected void afterOperation(FormMeta.OperationMeta op, OperationResult result) {
    }

    @Override
    public void showMessage(String msg) {
        // Appends a notice where the platform would display a message to the person; getNotices
        // and getNoticeTexts read it back.
        notices.add(new Notice("message", msg));
    }

    @Override
    public void showTipNotification(String msg) {
        notices.add(new Notice("tip", msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        notices.add(new Notice("error", msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        notices.add(new Notice("success", msg));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only kept in shownOperationResults; nothing is displayed, unlike the platform.
        shownOperationResults.add(result);
    }

    @Override
    public void hideLoading() {
        // The in-process host shows no loading mask.
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Records an unanswered box and returns at once. On the platform the person's answer
        // triggers the callback; here confirmCallBack runs only when a test calls answerConfirm.
        confirms.add(new ConfirmBox(msg, null, options, ConfirmTypes.Default, listener, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        confirms.add(new ConfirmBox(msg, null, options, confirmType, listener, null));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new ConfirmBox(msg, detail, options, confirmType, listener, btnNameMaps));
    }

    // ---------------------------------------------------------------- harness: acting as a person

    /** Clicks a button (or any clickable control): beforeClick, then click, on its click listeners. */
    public void click(String key) {
        action(() -> {
            Control control = getControl(key);
            List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : listeners) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            EventObject e = new EventObject(control);
            for (ClickListener l : listeners) {
                l.click(e);
            }
        });
    }

    /** Clicks an item of the form's main toolbar (the first toolbar in the metadata). */
    public void itemClick(String itemKey) {
        itemClick(mainToolbarKey(), itemKey);
    }

    /**
     * Clicks a toolbar item: beforeItemClick, then itemClick (on every plug-in and the toolbar's
     * listeners), then the operation the item is bound to ("items" in the metadata), if any.
     */
    public void itemClick(String toolbarKey, String itemKey) {
        action(() -> {
            Toolbar toolbar = getControl(toolbarKey);
            String opKey = meta.getItems().get(itemKey);
            LinkedHashSet<ItemClickListener> listeners = new LinkedHashSet<>(plugins);
            listeners.addAll(toolbar.getItemClickListeners());
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
            for (ItemClickListener l : listeners) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent e = new ItemClickEvent(toolbar, itemKey, opKey);
            for (ItemClickListener l : listeners) {
                l.itemClick(e);
            }
            if (opKey != null) {
                invokeOperation(opKey);
            }
        });
    }

    /** Key of the main toolbar: the first toolbar the metadata declares, else "tbmain". */
    protected String mainToolbarKey() {
        for (Map.Entry<String, String> e : meta.getControls().entrySet()) {
            if ("toolbar".equalsIgnoreCase(e.getValue())) {
                return e.getKey();
            }
        }
        return "tbmain";
    }

    /** Clicks a row of an entry grid: the row becomes the grid's selection, then its row click listeners run. */
    public void entryRowClick(String gridKey, int row) {
        action(() -> {
            EntryGrid grid = getControl(gridKey);
            grid.selectRows(row);
            RowClickEvent e = new RowClickEvent(grid, row);
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(e);
            }
        });
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        action(() -> {
            EntryGrid grid = getControl(gridKey);
            HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkClickListeners())) {
                l.hyperLinkClick(e);
            }
        });
    }

    /** One tick of a started progress bar: onProgress on its listeners; returns the event. */
    public ProgressEvent progressTick(String progressBarKey) {
        ProgressEvent e = new ProgressEvent(getControl(progressBarKey));
        action(() -> {
            ProgressBar bar = getControl(progressBarKey);
            for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
                l.onProgress(e);
            }
        });
        return e;
    }

    /**
     * Answers the oldest unanswered confirm box: confirmCallBack with a MessageBoxClosedEvent on the
     * plug-in its listener names (every plug-in when it names none).
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmBox box = null;
        for (ConfirmBox c : confirms) {
            if (c.getAnswer() == null) {
                box = c;
                break;
            }
        }
        if (box == null) {
            throw new IllegalStateException("Form " + meta.getFormId() + " shows no unanswered confirm box");
        }
        box.setAnswer(result);
        ConfirmBox answered = box;
        action(() -> {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, answered.getCallBackId(), result);
            AbstractFormPlugin target = answered.getListener() == null ? null : answered.getListener().getPlugin();
            if (target != null) {
                target.confirmCallBack(e);
            } else {
                fire(p -> p.confirmCallBack(e));
            }
        });
    }

    /** Opens a form this view showed, as its child: closing it calls back this view's plug-in. */
    @SuppressWarnings("unchecked")
    public <T extends FormView> T openShown(FormShowParameter shown) {
        return (T) Forms.open(shown, this);
    }

    /** Opens the form this view showed last. */
    public <T extends FormView> T openLastShown() {
        return openShown(lastShownForm());
    }

    /** F7 on a header reference field (forms with data). */
    public BeforeF7SelectEvent f7(String fieldKey) {
        return f7(fieldKey, -1);
    }

    /**
     * F7 on a reference field (entry fields at rowIndex, which becomes the entry's current row):
     * fires beforeF7Select on the listeners of the field's BasedataEdit with a lookup
     * ListShowParameter of the referenced entity (no filters yet) and returns the event. See
     * Forms.candidateIds for the rows the selector would offer.
     */
    public BeforeF7SelectEvent f7(String fieldKey, int rowIndex) {
        String refEntity = model.refEntityOf(fieldKey);
        if (refEntity == null) {
            throw new IllegalArgumentException(meta.getEntity() + "." + fieldKey + " is not a reference field");
        }
        String entryKey = model.entryKeyOf(fieldKey);
        if (entryKey != null && rowIndex >= 0) {
            model.setEntryCurrentRowIndex(entryKey, rowIndex);
        }
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId(refEntity);
        lookup.setBillFormId(refEntity);
        lookup.setLookUp(true);
        lookup.setAppId(parameter.getAppId());
        IDataEntityProperty property = model.getProperty(fieldKey);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, lookup);
        action(() -> {
            for (BeforeF7SelectListener l : new java.util.ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(event);
            }
        });
        return event;
    }

    /** Sets the data this form returns to its parent when it closes. */
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    // ---------------------------------------------------------------- harness: what a person sees

    public FormMeta getMeta() {
        return meta;
    }

    public FormView getParent() {
        return parent;
    }

    public List<Notice> getNotices() {
        return Collections.unmodifiableList(notices);
    }

    /** Texts of the notices of one kind ("tip", "success", "error", "message"). */
    public List<String> getNoticeTexts(String kind) {
        List<String> texts = new ArrayList<>();
        for (Notice n : notices) {
            if (n.kind().equals(kind)) {
                texts.add(n.text());
            }
        }
        return texts;
    }

    /** The last notice, or null. */
    public Notice lastNotice() {
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }

    public List<ConfirmBox> getConfirms() {
        return Collections.unmodifiableList(confirms);
    }

    /** The last confirm box shown, or null. */
    public ConfirmBox lastConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /** The form shown last; fails when none was shown. */
    public FormShowParameter lastShownForm() {
        if (shownForms.isEmpty()) {
            throw new IllegalStateException("Form " + meta.getFormId() + " showed no form");
        }
        return shownForms.get(shownForms.size() - 1);
    }

    /** Results of the operations run on this view (not the cancelled ones), in order. */
    public List<OperationResult> getOperationResults() {
        return Collections.unmodifiableList(operationResults);
    }

    /** Results the plug-ins asked to show (showOperationResult). */
    public List<OperationResult> getShownOperationResults() {
        return Collections.unmodifiableList(shownOperationResults);
    }

    /** Keys passed to updateView ("" for a whole-view update). */
    public List<String> getUpdatedKeys() {
        return Collections.unmodifiableList(updatedKeys);
    }

    /** Visibility set by the plug-ins for the key, or null when they never set it. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Enabled state set by the plug-ins for the key, or null when they never set it. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public LocaleString getFormTitle() {
        return formTitle;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public PageCache getPageCacheImpl() {
        return pageCache;
    }

    /** The status the form is open in. */
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + meta.getFormId() + "]";
    }
}
