// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void beginInit();

    void endInit();
}
