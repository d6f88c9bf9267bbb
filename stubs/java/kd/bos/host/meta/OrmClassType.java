// The in-process host stand-in: the entity type of an annotated ORM class (table and column getters).
package kd.bos.host.meta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Objects of this type are instances of the class; each property is a getter/setter pair with a column. */
public class OrmClassType extends DynamicObjectType {

    private final Class<?> entityClass;
    private final List<ColumnProperty> columns = new ArrayList<>();
    private ColumnProperty pk;

    public OrmClassType(Class<?> entityClass, String table) {
        super(entityClass.getSimpleName());
        this.entityClass = entityClass;
        setAlias(table);
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public List<ColumnProperty> getColumns() {
        return columns;
    }

    public ColumnProperty getPk() {
        return pk;
    }

    public void addColumn(ColumnProperty column) {
        columns.add(column);
        registerProperty(column);
        if (column.isPrimaryKey()) {
            pk = column;
            setPrimaryKey(column);
        }
    }

    /** One column of an ORM class. */
    public static final class ColumnProperty implements ISimpleProperty {
        private final String name;
        private final String alias;
        private final int dbType;
        private final boolean primaryKey;
        private final Method getter;
        private final Method setter;

        public ColumnProperty(String name, String alias, int dbType, boolean primaryKey, Method getter, Method setter) {
            this.name = name;
            this.alias = alias;
            this.dbType = dbType;
            this.primaryKey = primaryKey;
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public int getDbType() {
            return dbType;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public Method getGetter() {
            return getter;
        }

        public Method getSetter() {
            return setter;
        }
    }
}
