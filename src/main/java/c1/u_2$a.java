package c1;

final class u_2$a extends k0.b_2 {
    @Override
    public final String b() {
        // OR IGNORE skips a row that conflicts with a unique or primary key instead of raising an
        // error.
        return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
    }

    @Override
    public final void d(n0.f_2 statement, Object value) {
        // Indexes 1 and 2 follow the column order in b(): tag, then work_spec_id.
        s_2 workTag = (s_2) value;
        String tag = workTag.a;
        if (tag == null) {
            statement.o(1);
        } else {
            statement.S(tag, 1);
        }
        String workSpecId = workTag.b;
        if (workSpecId == null) {
            statement.o(2);
        } else {
            statement.S(workSpecId, 2);
        }
    }

    public u_2$a(k0.f_2 database) {
        super(database);
    }
}
