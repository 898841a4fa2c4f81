package app.data.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.util.ContextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Gerenciador do banco de dados SQLite.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Caminho padrão do backup.
     */
    public static final String BACKUP_DB_NAME = "/ExampleCo/Backup" + File.separator + "sysmobile.db";

    /**
     * Caminho padrão do arquivo local do banco de dados.
     */
    public static String databasePath = File.separator + "data" + File.separator + "data" +
            File.separator + "com.exampleco.sysmobile" + File.separator + "databases" +
            File.separator + "sysmobile.db";

    /**
     * The full path from getDatabasePath is passed as the name, and the static databasePath is
     * reassigned here. Backup and restore use that path, so they need a constructed instance
     * first.
     */
    public DatabaseHelper(Context context) {
        // Inicializa o banco com o caminho padrão do arquivo local e a versão.
        super(context, databasePath = context.getDatabasePath("sysmobile.db").getPath(), null, 4);
    }

    /**
     * Cria uma cópia de backup do arquivo do banco de dados.
     *
     * @return arquivo de backup do database do sistema,
     *                  nulo se não conseguir ter permissão de escrita.
     *
     * @throws IOException exceção nas cópias dos arquivos.
     */
    public File backupDatabase() throws IOException {
        // Fecha o banco para poder copiar o arquivo sem conflitos.
        close();

        File sd = Environment.getExternalStorageDirectory();

        File backupDir = new File(sd, "/ExampleCo/Backup");

        // The directory is created even when sd is not writable. mkdirs failing is not checked,
        // and the canWrite test below decides the result.
        if (!backupDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            backupDir.mkdirs();
        }

        // When external storage is not writable, null is returned and nothing is copied.
        if (sd.canWrite()) {
            // databasePath holds the path set by the constructor.
            File currentDB = new File(databasePath);
            // The backup always has the same name, so each call replaces the previous backup.
            File backupDB = new File(backupDir, File.separator + "sysmobile.db");

            FileChannel src = null, dst = null;

            try {
                src = new FileInputStream(currentDB).getChannel();
                dst = new FileOutputStream(backupDB).getChannel();

                // This copies src.size() bytes starting at offset 0. Opening the FileOutputStream
                // truncated any earlier backup first.
                dst.transferFrom(src, 0, src.size());
            } finally {
                // The nested finally closes dst even when closing src throws.
                try {
                    if (src != null)
                        src.close();
                } finally {
                    if (dst != null)
                        dst.close();
                }
            }

            // The caller gets the backup file that was just written.
            return backupDB;
        } else {
            return null;
        }
    }

    /**
     * Substituí o banco de dados (sysmobile.db) com o backup selecionado.
     *
     * @param dstDirectory arquivo de backup a ser restaurado.
     *
     * @throws IOException exceção na copia do arquivo.
     */
    public boolean restoreDatabase(Context context, Uri dstDirectory) throws IOException {
        // Fecha o banco para poder copiar o arquivo sem conflitos.
        close();

        // Cria um objeto de DocumentFile com o arquivo informado para realizar as operações com o
        // Storage Acess Framework (SAF).
        DocumentFile backupFolder = null;
        // DocumentFile.fromSingleUri needs API 19. On older devices backupFolder stays null and
        // the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            backupFolder = DocumentFile.fromSingleUri(context, dstDirectory);

        // Verifica se o objeto de DocumentFile não é nulo e se o arquivo de backup existe.
        if (backupFolder != null && backupFolder.exists()) {
            // Recupera descritor do arquivo.
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(dstDirectory, "r");

            // Verifica se o descritor é nulo.
            if (pfd == null) {
                // No descriptor means the backup cannot be read. The local database has not been
                // touched at this point.
                return false;
            }

            // Buffers para a cópia do arquivo.
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());

            try {
                // Realizar a cópia para o local original.
                File currentDir = new File(databasePath);
                // This overwrites the live database file in place. The helper was closed above so
                // no open connection still holds the old file.
                ContextUtils.copyTo(fileInputStream, currentDir);
            } finally {
                // The stream wraps pfd's descriptor, so it is closed before the descriptor itself.
                fileInputStream.close();
                pfd.close();
            }

            // Abre o banco para forçar a atualização do modelo do banco (rodar onUpgrade).
            getWritableDatabase().close();

            return true;
        }
        // This is reached when the URI does not resolve to an existing document.
        return false;
    }

    /**
     * Utilizado para criar alguma tabela inicial.
     *
     * @param db objeto para comandos SQL personalizados.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tabela clientes
        String CREATE_CLIENTES_TABLE = "CREATE TABLE [clientes] ([cli_codigo] INTEGER PRIMARY KEY NOT NULL, [cli_apelido] VARCHAR(50), [cli_nome] VARCHAR(50) NOT NULL, [cli_cpf] VARCHAR(20), [cli_rg] VARCHAR(20), [cli_telefone] VARCHAR(20), [cli_email] VARCHAR(50), [cli_logradouro] VARCHAR(100),[cli_numero] VARCHAR(10),[cli_bairro] VARCHAR(50),[cli_cidade] VARCHAR(50),[cli_uf] VARCHAR(10),[cli_referencia] VARCHAR(100),[cli_cep] VARCHAR(15), [cli_ult_compra] VARCHAR(30), [cli_status] VARCHAR(1) NOT NULL);";

        // Tabela observação
        String CREATE_OBSERVACAO_TABLE = "CREATE TABLE [observacao] ([obs_cliente] INTEGER PRIMARY KEY NOT NULL, [obs_data] VARCHAR(30) NOT NULL, [obs_texto] VARCHAR(50) NOT NULL, [obs_status] VARCHAR(1) NOT NULL);";

        // Tabela produtos
        String CREATE_PRODUTOS_TABLE = "CREATE TABLE [produtos] ([pro_codigo] INTEGER PRIMARY KEY NOT NULL, [pro_nome] VARCHAR(50) NOT NULL, [pro_grupo] VARCHAR(20), [pro_marca] VARCHAR(20), [pro_secao] VARCHAR(20), [pro_referencia] VARCHAR(20), [pro_unid] VARCHAR(5), [pro_peso] DOUBLE NOT NULL, [pro_preco1] DOUBLE NOT NULL, [pro_preco2] DOUBLE NOT NULL, [pro_preco_custo] DOUBLE, [pro_descmax] DOUBLE NOT NULL, [pro_descmaxaut] DOUBLE NOT NULL, [pro_estoque] DOUBLE NOT NULL, [pro_status] VARCHAR(1) NOT NULL);";

        // Tabela contas a receber
        String CREATE_CONTAS_RECEBER_TABLE = "CREATE TABLE [contas_receber] ([crd_codigo] INTEGER PRIMARY KEY NOT NULL, [crd_cliente] INTEGER NOT NULL CONSTRAINT 'conta_cliente_fk' REFERENCES clientes (cli_codigo) ON DELETE CASCADE, [crd_status] VARCHAR(1) NOT NULL);";

        // Tabela parcelas contas a receber
        String CREATE_PARCELAS_CONTAS_RECEBER_TABLE = "CREATE TABLE [parcelas_contas_receber] ([crp_codigo] INTEGER NOT NULL CONSTRAINT 'parcela_conta_fk' REFERENCES contas_receber (crd_codigo) ON DELETE CASCADE, [crp_parcela] INTEGER NOT NULL, [crp_valor] DOUBLE NOT NULL, [crp_saldo] DOUBLE NOT NULL, [crp_data_vencimento] VARCHAR(30) NOT NULL, [crp_tipo_doc] VARCHAR(10) NOT NULL, [crp_status] VARCHAR(1) NOT NULL);";

        // Tabela recebimentos
        String CREATE_RECEBIMENTOS_TABLE = "CREATE TABLE [recebimentos] ([rec_codigo] INTEGER NOT NULL CONSTRAINT 'recebimento_conta_fk' REFERENCES contas_receber (crd_codigo) ON DELETE SET NULL, [rec_parcela] INTEGER NOT NULL, [rec_origem] VARCHAR(1) NOT NULL, [rec_dinheiro] DOUBLE, [rec_cheque] DOUBLE, [rec_desconto] DOUBLE, [rec_juros] DOUBLE, [rec_data] VARCHAR(30) NOT NULL, [rec_impressao] INTEGER NOT NULL, [rec_status] VARCHAR(1) NOT NULL);";

        // Tabela formas de pagamento
        String CREATE_PAGAMENTO_TABLE = "CREATE TABLE [formas_pagamento] ([fpg_codigo] INTEGER PRIMARY KEY NOT NULL, [fpg_nome] VARCHAR(50) NOT NULL,[fpg_preco] INTEGER NOT NULL);";

        // Tabela pedidos
        String CREATE_PEDIDOS_TABLE = "CREATE TABLE [pedidos] ([pedido_pk] INTEGER PRIMARY KEY AUTOINCREMENT, [ped_codigo_servidor] INTEGER NOT NULL, [ped_codigo_interno] INTEGER NOT NULL, [ped_vendedor] INTEGER NOT NULL, [ped_cliente] INTEGER NOT NULL CONSTRAINT 'pedido_cliente_fk' REFERENCES clientes (cli_codigo) ON DELETE CASCADE, [ped_forma_pagamento] INTEGER NOT NULL CONSTRAINT 'pedido_pagamento_fk' REFERENCES formas_pagamento (fpg_codigo) ON DELETE SET NULL, [ped_peso] DOUBLE NOT NULL, [ped_desconto] DOUBLE NOT NULL, [ped_acrescimo] DOUBLE NOT NULL, [ped_sub_total] DOUBLE NOT NULL, [ped_total] DOUBLE NOT NULL, [ped_data_time] VARCHAR(30) NOT NULL, [ped_observacao] VARCHAR(50), [ped_enviado] VARCHAR(1) NOT NULL, [ped_status] VARCHAR(1) NOT NULL);";

        // Tabela itens dos pedidos
        String CREATE_PEDIDO_ITENS_TABLE = "CREATE TABLE [pedido_itens] ([pdi_codigo] INTEGER PRIMARY KEY AUTOINCREMENT, [pdi_codigo_pedido] INTEGER NOT NULL CONSTRAINT 'item_pedido_fk' REFERENCES pedidos (ped_codigo_interno) ON DELETE CASCADE, [pdi_produto] INTEGER NOT NULL CONSTRAINT 'item_produto_fk' REFERENCES produtos (pro_codigo) ON DELETE CASCADE, [pdi_qtd] DOUBLE NOT NULL, [pdi_preco] DOUBLE NOT NULL, [pdi_desconto] DOUBLE NOT NULL, [pdi_acrescimo] DOUBLE NOT NULL, [pdi_total] DOUBLE NOT NULL, [pdi_enviado] VARCHAR(1) NOT NULL);";

        // Criar tabelas.

        db.execSQL(CREATE_CLIENTES_TABLE);
        db.execSQL(CREATE_OBSERVACAO_TABLE);
        db.execSQL(CREATE_PRODUTOS_TABLE);

        db.execSQL(CREATE_CONTAS_RECEBER_TABLE);
        db.execSQL(CREATE_PARCELAS_CONTAS_RECEBER_TABLE);
        db.execSQL(CREATE_RECEBIMENTOS_TABLE);

        db.execSQL(CREATE_PAGAMENTO_TABLE);
        db.execSQL(CREATE_PEDIDOS_TABLE);
        db.execSQL(CREATE_PEDIDO_ITENS_TABLE);
    }

    /**
     * Utilizado para qualquer alteração nas tabelas.
     *
     * @param db         objeto para comandos SQL personalizados.
     * @param oldVersion versão antiga do banco.
     * @param newVersion nova versão do banco.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are logged so each upgrade path can be traced.
        String update = "Antiga versão: " + oldVersion + ". Nova versão: " + newVersion;

        Log.i("SysMobile - onUpgrade", update);

        // De 1 para 2.
        if (oldVersion == 1 && newVersion >= 2) {
            // This step runs only for files at exactly version 1. Files at 2 or 3 skip it and go
            // on to the later steps.
            boolean exists = false;

            Cursor c = db.rawQuery("pragma table_info(clientes)", null);
            try {
                // A primeira linha (coluna de código) não é verificada.
                if (c.moveToFirst()) {
                    while (c.moveToNext()) {
                        String name = c.getString(c.getColumnIndex("name"));

                        if (name.equals("cli_cep")) {
                            exists = true;
                            break;
                        }
                    }
                }
            } finally {
                // The cursor is closed even when reading a column name throws.
                if (c != null)
                    c.close();
            }

            // SQLite rejects ADD COLUMN for a column that already exists, so the column list is
            // checked first. This keeps the step repeatable when a restored file already has the
            // column.
            if (!exists) {
                // Atualiza o antigo Schema adicionando a coluna de CEP.
                db.execSQL("ALTER TABLE clientes ADD COLUMN cli_cep VARCHAR(15)");
            }
        }

        // De x para 3.
        if (oldVersion < 3 && newVersion >= 3) {
            boolean exists = false;

            Cursor c = db.rawQuery("pragma table_info(clientes)", null);
            try {
                // A primeira linha (coluna de código) não é verificada.
                if (c.moveToFirst()) {
                    while (c.moveToNext()) {
                        String name = c.getString(c.getColumnIndex("name"));

                        if (name.equals("cli_ult_compra")) {
                            exists = true;
                            break;
                        }
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }

            // Fresh installs already create cli_ult_compra in onCreate, so this only adds it to
            // files built before version 3.
            if (!exists) {
                // Atualiza o antigo Schema adicionando a coluna de DATA ÚLTIMA COMPRA.
                db.execSQL("ALTER TABLE clientes ADD COLUMN cli_ult_compra VARCHAR(30)");
            }
        }

        // De x para 4.
        if (oldVersion < 4 && newVersion == 4) {
            boolean exists = false;

            Cursor c = db.rawQuery("pragma table_info(recebimentos)", null);
            try {
                // A primeira linha (coluna de código) não é verificada.
                if (c.moveToFirst()) {
                    while (c.moveToNext()) {
                        String name = c.getString(c.getColumnIndex("name"));

                        if (name.equals("rec_origem")) {
                            exists = true;
                            break;
                        }
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }

            // The column is added without NOT NULL because SQLite cannot add a NOT NULL column
            // with no default. Existing rows get NULL here, while fresh installs declare it NOT
            // NULL.
            if (!exists) {
                // Atualiza o antigo Schema adicionando a coluna de ORIGEM de RECEBIMENTO.
                db.execSQL("ALTER TABLE recebimentos ADD COLUMN rec_origem VARCHAR(1)");
            }
        }
    }

    /**
     * Overriding with an empty body stops SQLiteOpenHelper's default downgrade exception, so a
     * file with a version above 4 (for example, a restored backup) still opens, with its schema
     * left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
