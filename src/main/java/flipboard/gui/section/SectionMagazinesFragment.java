/*
 * Resolves the Section named in the arguments once in onCreate, then shows its magazines in a
 * RecyclerView that opens a magazine on click. onCreateView subscribes to the section's sidebar
 * groups and feeds each result to the presenter, and onDestroyView disposes that subscription.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.feedui.LifecycleFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.LinkOpener;
import magazines.MagazineListItem;
import magazines.MagazineListPresenter;

import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * Shows the magazines from the first magazine sidebar group of a section.
 */
public class SectionMagazinesFragment extends LifecycleFragment {

    public static SectionMagazinesFragment newInstance(String sectionId, String navFrom) {
        SectionMagazinesFragment f = new SectionMagazinesFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        f.setArguments(args);
        return f;
    }

    /**
     * Passed to LinkOpener as the navigation source of each magazine opened from this list.
     */
    String navFrom;
    private Section section;
    private Disposable sidebarGroupsDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // section is set only when arguments exist, and onCreateView subscribes through it.
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            section = FlipboardManager.getInstance()
                    .getUser()
                    .getOrCreateSection(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        RecyclerView recyclerView = new RecyclerView(getActivity());

        final MagazineListPresenter adapter = new MagazineListPresenter(recyclerView, false, false, null);
        adapter.setOnItemClickListener(new MagazineListPresenter.OnItemClickListener() {
            @Override
            public void onItemClick(MagazineListItem item) {
                // The cast takes every clicked item to be a MagazineItem.
                LinkOpener.openMagazine(getActivity(), ((MagazineListItem.MagazineItem) item).getMagazine(), navFrom);
            }
        });

        // Each emission replaces the list with the magazines of the first group that has items and
        // a magazine usage type; a null list or no such group leaves the presenter as it was.
        sidebarGroupsDisposable = section.getSidebarGroupsObservable().subscribe(new io.reactivex.functions.Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup : sidebarGroups) {
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            adapter.setMagazines(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                            break;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops emissions from reaching a presenter whose RecyclerView is gone;
        // clearing the field makes a second call do nothing.
        if (sidebarGroupsDisposable != null) {
            sidebarGroupsDisposable.dispose();
            sidebarGroupsDisposable = null;
        }
        super.onDestroyView();
    }
}
