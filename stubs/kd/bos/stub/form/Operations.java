/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;
import kd.bos.stub.meta.EntityMeta;

/** Runs an entity operation: op plug-ins (onPreparePropertys, beginOperationTransaction), the kind's write. */
public final class Operations {
    private static final Set<String> KINDS = new LinkedHashSet<>(Arrays.asList("save", "submit", "unsubmit",
            "audit", "unaudit", "delete", "refresh", "newentry", "deleteentry", "close", "printpreview"));

    /** The kind of an operation: its definition's "kind", a standard key's own name, else "custom". */
    public static String kindOf(String opKey, JSONObject def) {
        if (def != null && def.getString("kind") != null) {
            return def.getString("kind");
        }
        return KINDS.contains(opKey) ? opKey : "custom";
    }

    /** Runs an operation of an entity on its records, without a view. */
    public static OperationResult run(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        // The option argument is not passed on in this stub, whereas the platform's operation
        // service hands it to the operation and its plug-ins.
        return run(opKey, FormMeta.operation(entity, opKey), entity, null, objs);
    }

    /** Runs an operation defined by def (the form's, or null) on records of an entity. */
    public static OperationResult run(String opKey, JSONObject def, String entity, String formId, DynamicObject[] objs) {
        if (def == null && formId != null) {
            def = FormMeta.operation(entity, opKey);
        }
        String kind = kindOf(opKey, def);
        EntityMeta meta = EntityMeta.get(entity);
        String entityId = meta == null ? entity : meta.getId();
        OperationResult result = new OperationResult();
        if (objs == null) {
            objs = new DynamicObject[0];
        }
        List<String> names = new ArrayList<>(FormMeta.plugins(entityId, "op"));
        for (String id : new String[] {entity, formId}) {
            if (id != null && !id.equals(entityId)) {
                for (String name : FormMeta.plugins(id, "op")) {
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        List<AbstractOperationServicePlugIn> plugins = FormMeta.instantiate(names);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        Object snapshot = Store.snapshot();
        try {
            // Only onPreparePropertys and beginOperationTransaction are raised here, unlike the
            // platform, which also runs validators and raises onAddValidators,
            // beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction.
            for (AbstractOperationServicePlugIn p : plugins) {
                p.initialize(type);
                p.onPreparePropertys(new PreparePropertysEventArgs());
            }
            String field = def == null ? null : def.getString("field");
            for (DynamicObject obj : objs) {
                if (field != null) {
                    obj.set(field, def.get("status"));
                }
                if ("save".equals(kind) || "submit".equals(kind)) {
                    fillCreator(obj, meta);
                }
            }
            BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(opKey, objs);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(args);
            }
            List<Object> pks = new ArrayList<>();
            switch (kind) {
                case "save":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                    Store.save(objs);
                    break;
                case "delete":
                    for (DynamicObject obj : objs) {
                        Store.delete(entityId, obj.getPkValue());
                    }
                    break;
                default:
                    break;
            }
            for (DynamicObject obj : objs) {
                pks.add(obj.getPkValue());
            }
            result.setSuccessPkIds(pks);
        } catch (KDBizException e) {
            Store.restore(snapshot);
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }

    /** The platform fills an unset creator / create time on save. */
    private static void fillCreator(DynamicObject obj, EntityMeta meta) {
        if (meta == null) {
            return;
        }
        if (meta.getField("creator") != null && obj.get("creator") == null) {
            obj.set("creator", RequestContext.get().getUserId());
        }
        if (meta.getField("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
    }
}
