// The in-process host stand-in: runs a form's operation through the operation pipeline.
package kd.bos.host.op;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.host.form.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The operation pipeline: onPreparePropertys, onAddValidators and the validators (rows with an
 * error are left out; if none remain the operation fails), beforeExecuteOperationTransaction,
 * then in one transaction beginOperationTransaction, the standard action and
 * endOperationTransaction, then afterExecuteOperationTransaction.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    /** Runs the operation of the form on the given objects (changed in place by the action). */
    public static OperationResult execute(String formId, String opKey, DynamicObject[] dataEntities,
            OperateOption option) {
        String entity = entityOf(formId);
        return run(entity, find(formId, opKey), dataEntities == null ? new DynamicObject[0] : dataEntities,
                option == null ? OperateOption.create() : option);
    }

    /** Runs the operation of the form on the objects with these primary keys, loaded from the store. */
    public static OperationResult executeByPks(String formId, String opKey, Object[] pks, OperateOption option) {
        return execute(formId, opKey, load(entityOf(formId), pks), option);
    }

    /** The operation of that key on the form; a form without metadata offers the standard ones. */
    public static OperationDef find(String formId, String opKey) {
        FormMeta form = FormMeta.find(formId);
        if (form != null) {
            FormMeta.OperationMeta op = form.getOperation(opKey);
            if (op == null) {
                throw new IllegalArgumentException("Form " + formId + " has no operation '" + opKey + "'");
            }
            return new OperationDef(op.getKey(), op.getType(), op.getName(), op.getPlugins());
        }
        if (StandardActions.isStandard(opKey)) {
            return new OperationDef(opKey, opKey, null, List.of());
        }
        throw new IllegalArgumentException("No form metadata for " + formId + ", cannot run operation '" + opKey + "'");
    }

    /** The entity of the form, or the form id itself when no form file names one. */
    static String entityOf(String formId) {
        FormMeta form = FormMeta.find(formId);
        return form == null || form.getEntity() == null || form.getEntity().isEmpty() ? formId : form.getEntity();
    }

    static DynamicObject[] load(String entity, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
    }

    private static OperationResult run(String entity, OperationDef op, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = createPlugins(op, option);
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }

            DynamicObject[] valid = validate(op, plugins, dataEntities, result);
            if (valid.length == 0 && dataEntities.length > 0) {
                return fail(op, result);
            }

            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(valid));
            }
            OpTransaction.run(() -> {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(valid));
                }
                StandardActions.perform(entity, op, valid);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(valid));
                }
            });
            for (DynamicObject obj : valid) {
                Object pk = obj.getPkValue();
                if (pk != null) {
                    result.getSuccessPkIds().add(pk);
                }
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(valid));
            }
        } catch (RuntimeException e) {
            if (!(e instanceof KDBizException)) {
                System.err.println("Operation " + op.key() + " on " + entity + " failed:");
                e.printStackTrace();
            }
            result.getSuccessPkIds().clear();
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            result.getAllErrorOrValidateInfo().add(new ValidationErrorInfo(null, msg, true));
            return fail(op, result);
        }
        if (result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(true);
            // An operation that does nothing of its own has no success message; its plug-ins say
            // what they have to.
            if (!"donothing".equals(op.type())) {
                result.setMessage(op.name() + "成功");
            }
        } else {
            result.setSuccess(false);
            result.setMessage(messages(result));
        }
        return result;
    }

    private static OperationResult fail(OperationDef op, OperationResult result) {
        result.setSuccess(false);
        result.setMessage(messages(result));
        return result;
    }

    private static String messages(OperationResult result) {
        List<String> lines = new ArrayList<>();
        for (ValidationErrorInfo info : result.getAllErrorOrValidateInfo()) {
            lines.add(info.getMessage());
        }
        return String.join("\n", lines);
    }

    private static List<AbstractOperationServicePlugIn> createPlugins(OperationDef op, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : op.plugins()) {
            try {
                Object p = Class.forName(className).getDeclaredConstructor().newInstance();
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) p;
                plugin.setOption(option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create op plug-in " + className, e);
            }
        }
        return plugins;
    }

    /** Runs the standard and the plug-ins' validators over all rows; returns the rows without errors. */
    private static DynamicObject[] validate(OperationDef op, List<AbstractOperationServicePlugIn> plugins,
            DynamicObject[] dataEntities, OperationResult result) {
        List<AbstractValidator> validators = new ArrayList<>(StandardActions.validators(op));
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(args);
        }
        validators.addAll(args.getValidators());
        if (validators.isEmpty() || dataEntities.length == 0) {
            return dataEntities;
        }
        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator v : validators) {
            v.initialize(op.key(), op.name(), rows.clone());
            v.validate();
            for (ValidationErrorInfo info : v.getErrorInfos()) {
                result.getAllErrorOrValidateInfo().add(info);
                if (info.getDataEntity() != null) {
                    failed.add(info.getDataEntity().getDataEntity());
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (!failed.contains(obj)) {
                valid.add(obj);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }
}
