/*
 * Lists recommended teams under sticky headers grouped by the reason each team was recommended.
 * Items sharing a reason string get the same header id. The header holder turns the two known
 * reasons, invitation and team_domain, into localized labels. One inflater, created from the
 * constructor's context, builds both header and item rows.
 */
package com.valnonix.slim.im.views.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.commonui.utils.UiUtilities;

public class RecommendedTeamAdapter extends StickyViewHolderAdapter<RecommendedTeam,
        RecommendedTeamAdapter.ItemViewHolder, RecommendedTeamAdapter.HeaderViewHolder> {

    private final LayoutInflater inflater;

    public RecommendedTeamAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.device_recommended_team_header, parent,
                false);
        return new HeaderViewHolder(itemView);
    }

    @Override
    public void recycle() {

    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the reason's hash code, so every item with an equal reason string maps
        // to the same id and shares one header.
        return getItem(position).reason.hashCode();
    }

    @Override
    protected ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.device_recommended_team_item, parent,
                false);

        return new ItemViewHolder(itemView);
    }

    public static class ItemViewHolder extends ModelViewHolder<RecommendedTeam> {

        final TextView teamNameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            teamNameView = UiUtilities.getView(itemView, R.id.recommended_team_name_tv);
        }

        @Override
        public void bindModel(RecommendedTeam recommendedTeam) {
            // Shows only the team's name.
            teamNameView.setText(recommendedTeam.team.name);
        }

        @Override
        public void recycle() {

        }
    }

    /**
     * Header rows are bound with a RecommendedTeam item, of which only the reason is read.
     */
    public static class HeaderViewHolder extends ModelViewHolder<RecommendedTeam> {

        final TextView headerTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = UiUtilities.getView(itemView,
                    R.id.recommended_team_header_tv);
        }

        @Override
        public void bindModel(RecommendedTeam recommendedTeam) {
            // Only "invitation" and "team_domain" set text; any other reason sets no text here.
            if (recommendedTeam.reason.equals("invitation")) {
                headerTextView.setText(R.string.device_admin_recommended_reason_invitation);
            } else if (recommendedTeam.reason.equals("team_domain")) {
                headerTextView.setText(R.string.device_admin_recommended_reason_team_domain);
            }
        }

        @Override
        public void recycle() {

        }
    }
}
