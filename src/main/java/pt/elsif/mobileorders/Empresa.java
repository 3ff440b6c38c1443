package pt.elsif.mobileorders;

/**
 * A company as listed by frmLista3: its SQL server and database name.
 */
public class Empresa {
    private String SQLServer = "";
    private String SQLDatabase = "";

    public void setSQLServer(String a) { SQLServer = a; }
    public String getSQLServer() { return SQLServer; }
    public void setSQLDatabase(String a) { SQLDatabase = a; }
    public String getSQLDatabase() { return SQLDatabase; }
}
