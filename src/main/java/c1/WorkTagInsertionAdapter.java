/*
 * Supplies the insert SQL for the WorkTag table and binds one WorkTag into it, for
 * WorkTagDaoImpl.insert.
 */
package c1;

final class WorkTagInsertionAdapter extends k0.EntityInsertionAdapter {
    @Override
    public final String createQuery() {
        // OR IGNORE skips a row that conflicts with a unique or primary key instead of raising an
        // error.
        return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
    }

    @Override
    public final void bind(n0.SupportSQLiteProgram statement, Object value) {
        // Indexes 1 and 2 follow the column order in createQuery(): tag, then work_spec_id.
        WorkTag workTag = (WorkTag) value;
        String tag = workTag.tag;
        // A null field binds SQL NULL rather than calling bindString with null; work_spec_id gets
        // the same handling below.
        if (tag == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, tag);
        }
        String workSpecId = workTag.workSpecId;
        if (workSpecId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, workSpecId);
        }
    }

    public WorkTagInsertionAdapter(k0.RoomDatabase database) {
        super(database);
    }
}
