/*
 * Displays a product's picture, downloading it from the server when it is missing. onCreate takes
 * the product code from the serialized order line, and MostraImagem then reads the picture blob
 * from the images database. Only when that fails does backgroundtask ask the web service.
 * Afterwards MostraImagem runs again, so a row saved by the download is shown.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture of the "encomendalinha" extra's product, kept in ImagensProdutos of the images
 * database. A missing picture is first fetched from the server.
 */
public class frmProdutosImagem extends Activity {
    private Context ctx;
    private ImageView imgImagem;
    private String m_produto = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.frmprodutosimagem);

        // The extra is required: without it linha is null and onCreate throws.
        EncomendaLinha linha = (EncomendaLinha) getIntent().getSerializableExtra("encomendalinha");
        m_produto = linha.Produto;
        setTitle(linha.Produto + " - " + linha.ProdutoDescricao);

        imgImagem = (ImageView) findViewById(R.id.imgImagem);
        if (!MostraImagem())
            new backgroundtask().execute(m_produto);
    }

    // False when the product has no picture in the images database.
    private boolean MostraImagem() {
        boolean ret = false;
        try {
            DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaNameImg);
            db.open();
            Cursor c = db.Database().rawQuery("Select Imagem from ImagensProdutos Where Codigo=?", new String[]{m_produto});
            // A missing row, a null blob or bytes that BitmapFactory cannot decode all leave ret
            // false.
            if (c.moveToFirst() && c.getBlob(0) != null) {
                byte[] img = c.getBlob(0);
                Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
                if (bmp != null) {
                    imgImagem.setImageBitmap(bmp);
                    ret = true;
                }
            }
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // The web service call runs off the UI thread; its "exp_" answers are errors.
    private class backgroundtask extends AsyncTask<String, Void, String> {
        /**
         * Created together with the task and shown in onPreExecute, before the background work
         * starts.
         */
        private final ProgressDialog dialog = new ProgressDialog(frmProdutosImagem.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Please stand by...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the product code. The server address, seller and SQL connection details
            // are read from MainMod's fields.
            return AndroidImportService.WSWebServiceToDevice1Img(ctx, getPackageName(), params[0], MainMod.ServerAddress, MainMod.Vendedor,
                    MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // The comparison ignores case, so "EXP_" also counts as an error. A successful answer
            // is not read; success is judged by MostraImagem finding the picture.
            if (result.toLowerCase().startsWith("exp_"))
                // A bare "exp_" (picture not saved) leaves the reason in lastErrorMsg.
                new Alert(ctx).ShowInfoAlert("Attention!", "The product picture could not be obtained.\n"
                        + (result.length() > 4 ? result.substring(4) : AndroidImportService.lastErrorMsg), "OK");
            else if (!MostraImagem())
                new Alert(ctx).ShowInfoAlert("Attention!", "There is no picture for this product.", "OK");
        }
    }
}
