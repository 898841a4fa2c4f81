/*
 * Exposes each remote TSMethods procedure as a typed Java method over the connection member. Every
 * method follows the same steps: get a CallRequest from the connection, set the verb to GET and
 * the procedure name, and build its metadata array once into a field. It then expands that array
 * into fresh parameters, writes the inputs by position, executes, and reads the result from the
 * last position. The cached metadata arrays are the only state kept between calls; parameter
 * values live in each call's own request. The result is a ResultCursor, String or int, chosen by
 * the type of the last metadata entry.
 */
package app.sales;

/**
 * Each method reads connection, which this class does not declare and so takes from ProxyBase.
 */
public class SalesClient extends ProxyBase {
    // Parameter metadata for each remote method, built on first call
    public ParameterMetadata[] tabelaParams;
    public ParameterMetadata[] empresaParams;
    public ParameterMetadata[] vendedoresParams;
    public ParameterMetadata[] formaPgtoParams;
    public ParameterMetadata[] clientesParams;
    public ParameterMetadata[] produtosParams;
    public ParameterMetadata[] spareParams;
    public ParameterMetadata[] pedidosParams;
    public ParameterMetadata[] quantidadeItensParams;
    public ParameterMetadata[] dataUltimoPedidoParams;
    public ParameterMetadata[] itensPedidoParams;
    /**
     * Holds the metadata of getDebitos, the method that fills and passes this array.
     */
    public ParameterMetadata[] reserveParams;
    public ParameterMetadata[] codigoPedidoParams;
    public ParameterMetadata[] registroParams;
    public ParameterMetadata[] setPedidoParams;
    public ParameterMetadata[] setPedidoItensParams;
    public ParameterMetadata[] novoClienteParams;
    public ParameterMetadata[] novaObsParams;
    public ParameterMetadata[] recebimentoParams;
    public ParameterMetadata[] reverseStringParams;
    public ParameterMetadata[] extraParams;

    /**
     * Hands the connection to ProxyBase; every metadata field stays null until its method first
     * runs.
     */
    public SalesClient(DatabaseConnection conn) {
        super(conn);
    }

    /**
     * Sends the SQL text, seller number and DataDow string as inputs 0 to 2. Returns the reader
     * from output slot 3 as a ResultCursor.
     */
    public ResultCursor getClientes(String comandoSQL, int vendedor, String dataDow) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getClientes";
        // Built only while the field is null, so later calls reuse the same array. Its order fixes
        // every index below: four entries give inputs 0, 1, 2 and the result at 3.
        if (clientesParams == null) {
            clientesParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("Vendedor", 1, 6, "Integer"),
                    new ParameterMetadata("DataDow", 1, 26,"string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        // Makes new Parameter objects from the cached metadata on each call, so values from an
        // earlier invocation never carry over.
        req.setParameters(clientesParams);
        // String inputs need the DataValue cast to reach stringValue. The value is cleared,
        // filled, then tagged with type code 26, the code its metadata entry pairs with string.
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        // Integer inputs are written through setInt and need no cast.
        req.getParameter(1).value.setInt(vendedor);
        DataValue dataDowValue = (DataValue) req.getParameter(2).value;
        dataDowValue.clear();
        dataDowValue.stringValue = dataDow;
        dataDowValue.setType(26);
        // Must run after every input is written and before any output slot is read.
        connection.execute(req);
        Parameter param = req.getParameter(3);
        // The last entry has direction 4 and type name TDBXReader, so it is read with getReader
        // and cast to ResultCursor.
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Same four-slot layout as getClientes, but slot 1 carries a client number rather than a
     * seller. The metadata is cached in reserveParams.
     */
    public ResultCursor getDebitos(String comandoSQL, int cliente, String dataDow) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getDebitos";
        if (reserveParams == null) {
            reserveParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("Cliente", 1, 6, "Integer"),
                    new ParameterMetadata("DataDow", 1, 26,"string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        // Indexes 0 to 3 below follow the order of reserveParams, not the argument names.
        req.setParameters(reserveParams);
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        req.getParameter(1).value.setInt(cliente);
        DataValue dataDowValue = (DataValue) req.getParameter(2).value;
        dataDowValue.clear();
        dataDowValue.stringValue = dataDow;
        dataDowValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(3);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Sends the client number as the only input and returns the string in slot 1. That entry has
     * direction 4 and type code 26.
     */
    public String getDataUltimoPedido(int cliente) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getDataUltimoPedido";
        if (dataUltimoPedidoParams == null) {
            dataUltimoPedidoParams = new ParameterMetadata[]{
                    new ParameterMetadata("Cliente", 1, 6, "Integer"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(dataUltimoPedidoParams);
        // Slot 0 is the Cliente entry typed Integer, so setInt is enough.
        req.getParameter(0).value.setInt(cliente);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return param.value.getString();
    }

    /**
     * Takes one integer, the CodigoServidor input at slot 0, and returns the reader from slot 1 as
     * a ResultCursor.
     */
    public ResultCursor getItensPedido(int codigoServidor) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getItensPedido";
        if (itensPedidoParams == null) {
            itensPedidoParams = new ParameterMetadata[]{
                    new ParameterMetadata("CodigoServidor", 1, 6, "Integer"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(itensPedidoParams);
        req.getParameter(0).value.setInt(codigoServidor);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Same two-slot layout as getItensPedido, with the client number as the single input.
     */
    public ResultCursor getPedidos(int cliente) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getPedidos";
        if (pedidosParams == null) {
            pedidosParams = new ParameterMetadata[]{
                    new ParameterMetadata("Cliente", 1, 6, "Integer"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(pedidosParams);
        req.getParameter(0).value.setInt(cliente);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Returns an int because its output entry is typed Integer with code 6. getInt reads slot 1
     * after execute.
     */
    public int getQuantidadeItens(int pedido) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getQuantidadeItens";
        if (quantidadeItensParams == null) {
            quantidadeItensParams = new ParameterMetadata[]{
                    new ParameterMetadata("Pedido", 1, 6, "Integer"),
                    new ParameterMetadata("", 4, 6,"Integer")};
        }
        req.setParameters(quantidadeItensParams);
        req.getParameter(0).value.setInt(pedido);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return param.value.getInt();
    }

    /**
     * Sends only a SQL text string and returns the reader from slot 1. getTabela, getVendedores
     * and getEmpresa use the same two-entry layout with their own cached arrays.
     */
    public ResultCursor getFormaPgto(String comandoSQL) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getFormaPgto";
        if (formaPgtoParams == null) {
            formaPgtoParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(formaPgtoParams);
        // The same clear, assign and setType(26) steps as in the other string inputs, here for the
        // only input slot.
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Same one-string, one-reader layout as getFormaPgto, calling TSMethods.getTabela and caching
     * tabelaParams.
     */
    public ResultCursor getTabela(String comandoSQL) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getTabela";
        if (tabelaParams == null) {
            tabelaParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(tabelaParams);
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Same layout again, calling TSMethods.getVendedores with its metadata kept in
     * vendedoresParams.
     */
    public ResultCursor getVendedores(String comandoSQL) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getVendedores";
        if (vendedoresParams == null) {
            vendedoresParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(vendedoresParams);
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Sends one string and reads a string back from slot 1. Both entries carry type code 26.
     */
    public String reverseString(String value) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.reverseString";
        if (reverseStringParams == null) {
            reverseStringParams = new ParameterMetadata[]{
                    new ParameterMetadata("Value", 1, 26, "string"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(reverseStringParams);
        // The value is cleared and retyped here even though the metadata already says string,
        // matching every other string input.
        DataValue valueValue = (DataValue) req.getParameter(0).value;
        valueValue.clear();
        valueValue.stringValue = value;
        valueValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return param.value.getString();
    }

    /**
     * Integer in and integer out: the seller number goes in slot 0, and the result comes from
     * getInt on slot 1.
     */
    public int getCodigoPedido(int vendedor) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getCodigoPedido";
        if (codigoPedidoParams == null) {
            codigoPedidoParams = new ParameterMetadata[]{
                    new ParameterMetadata("Vendedor", 1, 6, "Integer"),
                    new ParameterMetadata("", 4, 6,"Integer")};
        }
        req.setParameters(codigoPedidoParams);
        req.getParameter(0).value.setInt(vendedor);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return param.value.getInt();
    }

    /**
     * Same one-string, one-reader layout as getFormaPgto, calling TSMethods.getEmpresa and caching
     * empresaParams.
     */
    public ResultCursor getEmpresa(String comandoSQL) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getEmpresa";
        if (empresaParams == null) {
            empresaParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(empresaParams);
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(1);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Five entries: SQL text at 0, the product and seller integers at 1 and 2, the DataDow string
     * at 3, and the reader result at 4.
     */
    public ResultCursor getProdutos(String comandoSQL, int produto, int vendedor, String dataDow) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getProdutos";
        if (produtosParams == null) {
            produtosParams = new ParameterMetadata[]{
                    new ParameterMetadata("ComandoSQL", 1, 26, "string"),
                    new ParameterMetadata("produto", 1, 6, "Integer"),
                    new ParameterMetadata("Vendedor", 1, 6, "Integer"),
                    new ParameterMetadata("DataDow", 1, 26,"string"),
                    new ParameterMetadata("", 4, 23,"TDBXReader")};
        }
        req.setParameters(produtosParams);
        DataValue comandoSQLValue = (DataValue) req.getParameter(0).value;
        comandoSQLValue.clear();
        comandoSQLValue.stringValue = comandoSQL;
        comandoSQLValue.setType(26);
        // Slots 1 and 2 are both integers, so swapping produto and vendedor would still compile.
        // Only the metadata order decides which remote parameter gets which value.
        req.getParameter(1).value.setInt(produto);
        req.getParameter(2).value.setInt(vendedor);
        DataValue dataDowValue = (DataValue) req.getParameter(3).value;
        dataDowValue.clear();
        dataDowValue.stringValue = dataDow;
        dataDowValue.setType(26);
        connection.execute(req);
        // Index 4 is the fifth entry, the only one with direction 4.
        Parameter param = req.getParameter(4);
        return (ResultCursor)param.value.getReader();
    }

    /**
     * Two string inputs, Chave at 0 and SubChave at 1, are each cleared, filled and typed 26. The
     * string result is at 2.
     */
    public String getRegistro(String chave, String subChave) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.getRegistro";
        if (registroParams == null) {
            registroParams = new ParameterMetadata[]{
                    new ParameterMetadata("Chave", 1, 26, "string"),
                    new ParameterMetadata("SubChave", 1, 26, "string"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(registroParams);
        DataValue chaveValue = (DataValue) req.getParameter(0).value;
        chaveValue.clear();
        chaveValue.stringValue = chave;
        chaveValue.setType(26);
        DataValue subChaveValue = (DataValue) req.getParameter(1).value;
        subChaveValue.clear();
        subChaveValue.stringValue = subChave;
        subChaveValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(2);
        return param.value.getString();
    }

    /**
     * Uses the GET verb like every method here. The client integer goes at 0, the Data and Obs
     * strings at 1 and 2, and the string result is read from 3.
     */
    public String setNovaObs(int cliente, String data, String obs) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.setNovaObs";
        if (novaObsParams == null) {
            novaObsParams = new ParameterMetadata[]{
                    new ParameterMetadata("Cliente", 1, 6, "Integer"),
                    new ParameterMetadata("Data", 1, 26,"string"),
                    new ParameterMetadata("Obs", 1, 26,"string"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(novaObsParams);
        req.getParameter(0).value.setInt(cliente);
        DataValue dataValue = (DataValue) req.getParameter(1).value;
        dataValue.clear();
        dataValue.stringValue = data;
        dataValue.setType(26);
        DataValue obsValue = (DataValue) req.getParameter(2).value;
        obsValue.clear();
        obsValue.stringValue = obs;
        obsValue.setType(26);
        connection.execute(req);
        Parameter param = req.getParameter(3);
        return param.value.getString();
    }

    /**
     * Thirteen metadata entries: twelve string inputs at 0 to 11 in argument order, then an
     * integer result at 12.
     */
    public int setNovoCliente(String apelido, String nome, String cPF_CNPJ, String rG_IE, String fone, String endereco, String num, String bairro, String cidade, String uF, String referencia, String e_Mail) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.setNovoCliente";
        if (novoClienteParams == null) {
            novoClienteParams = new ParameterMetadata[]{
                    new ParameterMetadata("Apelido", 1, 26, "string"),
                    new ParameterMetadata("Nome", 1, 26,"string"),
                    new ParameterMetadata("CPF_CNPJ", 1, 26,"string"),
                    new ParameterMetadata("RG_IE", 1, 26,"string"),
                    new ParameterMetadata("Fone", 1, 26,"string"),
                    new ParameterMetadata("Endereco", 1, 26,"string"),
                    new ParameterMetadata("Num", 1, 26,"string"),
                    new ParameterMetadata("Bairro", 1, 26,"string"),
                    new ParameterMetadata("Cidade", 1, 26,"string"),
                    new ParameterMetadata("UF", 1, 26,"string"),
                    new ParameterMetadata("Referencia", 1, 26,"string"),
                    new ParameterMetadata("E_Mail", 1, 26,"string"),
                    new ParameterMetadata("", 4, 6,"Integer")};
        }
        req.setParameters(novoClienteParams);
        // Each block below repeats the clear, assign and setType(26) steps for the next slot. The
        // slot index, not the local variable name, decides which remote parameter receives the
        // value.
        DataValue apelidoValue = (DataValue) req.getParameter(0).value;
        apelidoValue.clear();
        apelidoValue.stringValue = apelido;
        apelidoValue.setType(26);
        DataValue nomeValue = (DataValue) req.getParameter(1).value;
        nomeValue.clear();
        nomeValue.stringValue = nome;
        nomeValue.setType(26);
        DataValue cpfCnpjValue = (DataValue) req.getParameter(2).value;
        cpfCnpjValue.clear();
        cpfCnpjValue.stringValue = cPF_CNPJ;
        cpfCnpjValue.setType(26);
        DataValue rgIeValue = (DataValue) req.getParameter(3).value;
        rgIeValue.clear();
        rgIeValue.stringValue = rG_IE;
        rgIeValue.setType(26);
        DataValue foneValue = (DataValue) req.getParameter(4).value;
        foneValue.clear();
        foneValue.stringValue = fone;
        foneValue.setType(26);
        DataValue enderecoValue = (DataValue) req.getParameter(5).value;
        enderecoValue.clear();
        enderecoValue.stringValue = endereco;
        enderecoValue.setType(26);
        DataValue numValue = (DataValue) req.getParameter(6).value;
        numValue.clear();
        numValue.stringValue = num;
        numValue.setType(26);
        DataValue bairroValue = (DataValue) req.getParameter(7).value;
        bairroValue.clear();
        bairroValue.stringValue = bairro;
        bairroValue.setType(26);
        DataValue cidadeValue = (DataValue) req.getParameter(8).value;
        cidadeValue.clear();
        cidadeValue.stringValue = cidade;
        cidadeValue.setType(26);
        DataValue ufValue = (DataValue) req.getParameter(9).value;
        ufValue.clear();
        ufValue.stringValue = uF;
        ufValue.setType(26);
        DataValue referenciaValue = (DataValue) req.getParameter(10).value;
        referenciaValue.clear();
        referenciaValue.stringValue = referencia;
        referenciaValue.setType(26);
        DataValue eMailValue = (DataValue) req.getParameter(11).value;
        eMailValue.clear();
        eMailValue.stringValue = e_Mail;
        eMailValue.setType(26);
        connection.execute(req);
        // Index 12 is the thirteenth entry, the one with direction 4 and type Integer, so getInt
        // reads it.
        Parameter param = req.getParameter(12);
        return param.value.getInt();
    }

    /**
     * Eleven entries: five integers at 0 to 4, four strings at 5 to 8, the Peso double at 9, and
     * an integer result at 10.
     */
    public int setPedido(int pedido, int vendedor, int cliente, int fPgto, int numItens, String data, String hora, String obs, String status, double peso) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.setPedido";
        if (setPedidoParams == null) {
            setPedidoParams = new ParameterMetadata[]{
                    new ParameterMetadata("Pedido", 1, 6, "Integer"),
                    new ParameterMetadata("Vendedor", 1, 6, "Integer"),
                    new ParameterMetadata("Cliente", 1, 6, "Integer"),
                    new ParameterMetadata("FPgto", 1, 6, "Integer"),
                    new ParameterMetadata("NumItens", 1, 6, "Integer"),
                    new ParameterMetadata("Data", 1, 26,"string"),
                    new ParameterMetadata("Hora", 1, 26,"string"),
                    new ParameterMetadata("Obs", 1, 26,"string"),
                    new ParameterMetadata("Status", 1, 26,"string"),
                    new ParameterMetadata("Peso", 1, 7,"Double"),
                    new ParameterMetadata("", 4, 6,"Integer")};
        }
        req.setParameters(setPedidoParams);
        // The five integer inputs are written in metadata order from Pedido to NumItens.
        req.getParameter(0).value.setInt(pedido);
        req.getParameter(1).value.setInt(vendedor);
        req.getParameter(2).value.setInt(cliente);
        req.getParameter(3).value.setInt(fPgto);
        req.getParameter(4).value.setInt(numItens);
        DataValue dataValue = (DataValue) req.getParameter(5).value;
        dataValue.clear();
        dataValue.stringValue = data;
        dataValue.setType(26);
        DataValue horaValue = (DataValue) req.getParameter(6).value;
        horaValue.clear();
        horaValue.stringValue = hora;
        horaValue.setType(26);
        DataValue obsValue = (DataValue) req.getParameter(7).value;
        obsValue.clear();
        obsValue.stringValue = obs;
        obsValue.setType(26);
        DataValue statusValue = (DataValue) req.getParameter(8).value;
        statusValue.clear();
        statusValue.stringValue = status;
        statusValue.setType(26);
        // Doubles use the doubleValue field and type code 7, the code the metadata pairs with
        // Double, in place of stringValue and 26.
        DataValue pesoValue = (DataValue) req.getParameter(9).value;
        pesoValue.clear();
        pesoValue.doubleValue = peso;
        pesoValue.setType(7);
        connection.execute(req);
        Parameter param = req.getParameter(10);
        // Slot 10 is the last entry, so the integer read here is what the remote call returned.
        return param.value.getInt();
    }

    /**
     * Three integers at 0 to 2, then four doubles, Qtde, Preco, Desc and Acrec, at 3 to 6. The
     * string result is at 7.
     */
    public String setPedidoItens(int pedido, int produto, int grade, double qtde, double preco, double desc, double acrec) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.setPedidoItens";
        if (setPedidoItensParams == null) {
            setPedidoItensParams = new ParameterMetadata[]{
                    new ParameterMetadata("Pedido", 1, 6, "Integer"),
                    new ParameterMetadata("Produto", 1, 6, "Integer"),
                    new ParameterMetadata("Grade", 1, 6, "Integer"),
                    new ParameterMetadata("Qtde", 1, 7,"Double"),
                    new ParameterMetadata("Preco", 1, 7,"Double"),
                    new ParameterMetadata("Desc", 1, 7,"Double"),
                    new ParameterMetadata("Acrec", 1, 7,"Double"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(setPedidoItensParams);
        req.getParameter(0).value.setInt(pedido);
        req.getParameter(1).value.setInt(produto);
        req.getParameter(2).value.setInt(grade);
        // Each double block clears the value, sets doubleValue and then the type code 7, in the
        // same order as the string blocks.
        DataValue qtdeValue = (DataValue) req.getParameter(3).value;
        qtdeValue.clear();
        qtdeValue.doubleValue = qtde;
        qtdeValue.setType(7);
        DataValue precoValue = (DataValue) req.getParameter(4).value;
        precoValue.clear();
        precoValue.doubleValue = preco;
        precoValue.setType(7);
        DataValue descValue = (DataValue) req.getParameter(5).value;
        descValue.clear();
        descValue.doubleValue = desc;
        descValue.setType(7);
        DataValue acrecValue = (DataValue) req.getParameter(6).value;
        acrecValue.clear();
        acrecValue.doubleValue = acrec;
        acrecValue.setType(7);
        connection.execute(req);
        Parameter param = req.getParameter(7);
        return param.value.getString();
    }

    /**
     * Ten entries of mixed types: integers at 0 to 2, doubles at 3 to 5, the seller integer at 6,
     * strings at 7 and 8, and the string result at 9.
     */
    public String setRecebimento(int codigo, int parc, int qtdeImp, double vlrDin, double vlrCheq, double desconto, int vendedor, String origem, String dataPgto) throws ColaboradorException {
        CallRequest req = connection.createCommand();
        req.verb = RequestType.GET;
        req.procName = "TSMethods.setRecebimento";
        if (recebimentoParams == null) {
            recebimentoParams = new ParameterMetadata[]{
                    new ParameterMetadata("Codigo", 1, 6, "Integer"),
                    new ParameterMetadata("Parc", 1, 6, "Integer"),
                    new ParameterMetadata("Qtde_Imp", 1, 6, "Integer"),
                    new ParameterMetadata("vlrDin", 1, 7,"Double"),
                    new ParameterMetadata("vlrCheq", 1, 7,"Double"),
                    new ParameterMetadata("Desconto", 1, 7,"Double"),
                    new ParameterMetadata("Vendedor", 1, 6, "Integer"),
                    new ParameterMetadata("origem", 1, 26,"string"),
                    new ParameterMetadata("Data_Pgto", 1, 26,"string"),
                    new ParameterMetadata("", 4, 26,"string")};
        }
        req.setParameters(recebimentoParams);
        req.getParameter(0).value.setInt(codigo);
        req.getParameter(1).value.setInt(parc);
        req.getParameter(2).value.setInt(qtdeImp);
        DataValue vlrDinValue = (DataValue) req.getParameter(3).value;
        vlrDinValue.clear();
        vlrDinValue.doubleValue = vlrDin;
        vlrDinValue.setType(7);
        DataValue vlrCheqValue = (DataValue) req.getParameter(4).value;
        vlrCheqValue.clear();
        vlrCheqValue.doubleValue = vlrCheq;
        vlrCheqValue.setType(7);
        DataValue descontoValue = (DataValue) req.getParameter(5).value;
        descontoValue.clear();
        descontoValue.doubleValue = desconto;
        descontoValue.setType(7);
        // Vendedor sits between the doubles and the strings, so it goes through setInt at slot 6
        // rather than a DataValue write.
        req.getParameter(6).value.setInt(vendedor);
        DataValue origemValue = (DataValue) req.getParameter(7).value;
        origemValue.clear();
        origemValue.stringValue = origem;
        origemValue.setType(26);
        DataValue dataPgtoValue = (DataValue) req.getParameter(8).value;
        dataPgtoValue.clear();
        dataPgtoValue.stringValue = dataPgto;
        dataPgtoValue.setType(26);
        connection.execute(req);
        // Slot 9 is the tenth and last entry, read as a string after execute.
        Parameter param = req.getParameter(9);
        return param.value.getString();
    }

}
