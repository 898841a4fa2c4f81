package app.ui.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import b.l.a.j;
import b.l.a.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsável em exibir a navegação entre as abas de um fragment.
 */
public class TabsAdapter extends q {

    /**
     * Lista de fragments que serão exibidos em cada aba.
     */
    public final List<Fragment> fragments = new ArrayList<>();

    /**
     * Lista de títulos para cada aba.
     */
    public final List<String> titles = new ArrayList<>();


    /**
     * Cache dos fragments criados.
     */
    public SparseArray<Fragment> fragmentCache = new SparseArray<>();

    /**
     * Construtor.
     *
     * @param fragmentManager gerenciador de fragments do contexto atual.
     */
    public TabsAdapter(j fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int a() {
        return fragments.size();
    }

    /**
     * Recupera o fragment de uma aba específica.
     *
     * @param position posição do fragment desejado.
     * @return fragment da aba adequada.
     */
    public Fragment a(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Object a(@NonNull ViewGroup container, int position) {
        Fragment saveItem = (Fragment) super.a(container, position);
        fragmentCache.put(position, saveItem);
        return saveItem;
    }

    @Override
    public void a(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragmentCache.remove(position);
        super.a(container, position, object);
    }

    /**
     * Adiciona um novo fragment na aba.
     *
     * @param fragment fragment à ser exibido.
     * @param title    título do fragment.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
