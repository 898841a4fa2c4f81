package app.ui.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsável em exibir a navegação entre as abas de um fragment.
 */
public class TabsAdapter extends FragmentStatePagerAdapter {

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
    public TabsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Recupera o fragment de uma aba específica.
     *
     * @param position posição do fragment desejado.
     * @return fragment da aba adequada.
     */
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment saveItem = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, saveItem);
        return saveItem;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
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
