package com.bradato.admin.beans;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class ConfigurationApiBeanUtils {
	
	
	
	private static boolean alreadyContainsWorkflowChange(ArrayList<ConfigurationChangeSet<?>> changes, String wfName, boolean add) {
		for (ConfigurationChangeSet<?> cs : changes) {
			if (cs.getType() == Workflow.class) {
				Workflow wf = null;
				if (add && cs.isAddition()) {
					wf = (Workflow) cs.getNew();
				} else if (!add && cs.isDeletion()) {
					wf = (Workflow) cs.getOld();
				}
				if (wf != null && wf.getName().equals(wfName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Convert the changeSets into a set of low level granular changesets and sort 
	 * them in the proper order for application into a {@link Configuration}.
	 */
	public static List<ConfigurationChangeSet<?>> decomposeChangeset(List<ConfigurationChangeSet<?>> changeSetToApply, Configuration cfg) {
		final ArrayList<ConfigurationChangeSet<?>> changes = new ArrayList<ConfigurationChangeSet<?>>(changeSetToApply.size());
		
		//First, remove the old workflow
		for (ConfigurationChangeSet<?> changeSet : changeSetToApply) {
			if (changeSet.getType() == Workflow.class) {
				if (changeSet.isDeletion()) {
				changes.add(changeSet);
				} else if (changeSet.isModification()) {
					changes.add(new ConfigurationChangeSet<Workflow>((Workflow)changeSet.getOld(), null));
				}
		    }
		}
		
		//Next, remove old WorkflowLocations
		for (ConfigurationChangeSet<?> changeSet : changeSetToApply) {
			if (changeSet.getType() == WorkflowLocation.class) {
				if (changeSet.isDeletion()) {
					changes.add(changeSet);
				} else if (changeSet.isModification()) {
					WorkflowLocation loc = (WorkflowLocation) changeSet.getOld();
					changes.add(new ConfigurationChangeSet<WorkflowLocation>(loc, null));
					
					// also remove the workflow of the old location
					// it is added back later with the other Workflows
					if (!alreadyContainsWorkflowChange(changes, loc.getWorkflowName(), false)) {
						// The old location's workflow is removed before the location is re-added,
						// unless a deletion for that workflow name is already queued.
						changes.add(new ConfigurationChangeSet<Workflow>(cfg.getWorkflow(loc.getWorkflowName()), null));						
					}
				}
			}
		}
		
		// Next, process all other changes
		for (ConfigurationChangeSet<?> changeSet : changeSetToApply) {
			if (changeSet.getType() != Workflow.class && changeSet.getType() != WorkflowLocation.class) {
				changes.add(changeSet);
			}
		}
		
		// Then, add new or modified workflow locations
		for (ConfigurationChangeSet<?> changeSet : changeSetToApply) {
			if (changeSet.getType() == WorkflowLocation.class) {
				if (changeSet.isAddition()) {
					changes.add(changeSet);
				} else if (changeSet.isModification()) {
					WorkflowLocation loc = (WorkflowLocation) changeSet.getNew();
					changes.add(new ConfigurationChangeSet<WorkflowLocation>(null, loc));
					
					// add the workflow of the new location back
					changes.add(new ConfigurationChangeSet<Workflow>(null, cfg.getWorkflow(loc.getWorkflowName())));
				}
			}
		}
		

		// Finally, add new or modified workflows
		for (ConfigurationChangeSet<?> changeSet : changeSetToApply) {
			if (changeSet.getType() == Workflow.class) {
				if (changeSet.isAddition()) {
					changes.add(changeSet);
				} else if (changeSet.isModification()) {
					// only if we don't already have an addition for the same workflow
					// if we have, we assume it is already for the full change
					if (!alreadyContainsWorkflowChange(changes, ((Workflow)changeSet.getNew()).getName(), true)) {
						changes.add(new ConfigurationChangeSet<Workflow>(null, (Workflow)changeSet.getNew()));
					} 
					
				}
		    }
		}		

		// Sorting is stable, so changesets that compare equal keep the insertion order built
		// above.
		Collections.sort(changes, COMPARATOR);
		
		return changes;
}
	

	/**
	 * Orders {@link ConfigurationChangeSet} such that that are sure to load properly into
	 * the Bradato configuration.
	 * Instances of {@link ConfigurationChangeSet} are ordered as follows:
	 *  1. Removals
	 *  2. Modifications
	 *  3. Additions
	 * Removals and modifications are subordered in the following order,
	 * additions in the reverse order:
	 * 	1. {@link Workflow}
	 *  2. {@link WorkflowLocation}
	 *  3. {@link Component}
	 *  4. {@link ConnectorDefinition}
	 *  5. {@link ConnectorLocation}
	 */
		
	private static final ConfigurationChangeSetComparator COMPARATOR = new ConfigurationChangeSetComparator();
	
	/**
	 * Additions sort after modifications, which sort after deletions; within one change kind,
	 * types follow TYPE_SCORES, reversed for additions.
	 */
	private static final class ConfigurationChangeSetComparator implements Comparator<ConfigurationChangeSet<?>>, Serializable {

		private static final long serialVersionUID = 7084629338535172985L;
		
		/**
		 * A type missing from this map makes compare throw a NullPointerException when two
		 * different types share a change kind.
		 */
		private static final Map<Class, Integer> TYPE_SCORES = ObjectUtils.newMap(Workflow.class, 0, WorkflowLocation.class, 1, Component.class, 2, ConnectorDefinition.class, 3, ConnectorLocation.class, 4);
		
		private int changeScore(ConfigurationChangeSet<?> cs) {
			if (cs.isAddition()) {
				// 1 for last
				return 1;
			} else if (cs.isModification()) {
				return 0;
			} else if (cs.isDeletion()) {
				return -1;
			} else {
				// A changeset must be exactly one of addition, modification or deletion; anything
				// else fails the whole sort.
				throw new IllegalStateException("Changesets must be an addition, modification, or deletion");
			}
		}
		
		@Override
		public int compare(ConfigurationChangeSet<?> o1, ConfigurationChangeSet<?> o2) {
            final int changeScore1 = changeScore(o1);
            final int changeScore2 = changeScore(o2);
            if (changeScore1 != changeScore2) {
                return Integer.compare(changeScore1, changeScore2);
            } else {
                if (o1.getType() == o2.getType()) {
                    // changesets of the same type keep their relative order
                    return 0;
                } else {
                    if (o1.isDeletion() || o1.isModification()) {
                        // remove/modify order lower provides higher sort precedence
                        return TYPE_SCORES.get(o1.getType()).compareTo(TYPE_SCORES.get(o2.getType()));
                    } else {
                        if (o2.isAddition()) {
                            // add order higher provides higher sort precedence
                            return TYPE_SCORES.get(o2.getType()).compareTo(TYPE_SCORES.get(o1.getType()));
                        } else {
                            // o1 is an addition while o2 is not, which cannot be ordered here
                            throw new IllegalArgumentException("unknown types to compare " + o1 + "  :  " + o2);
                        }
                    }
                }
            }
		}
	}
}
