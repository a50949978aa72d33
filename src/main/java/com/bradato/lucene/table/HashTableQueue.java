/*
 * Merges several HashTables, each read term by term, into one stream of terms ranked by the
 * queue's term comparison, grouping sources that hold the same term. next advances only the
 * sources in top, which held the previous term (all sources on the first call), and queues those
 * still yielding terms. It then pops the head node, plus every queued node with an equal term,
 * into top. The parents and children views walk those grouped sources' rows in turn, bounded by
 * this instance's topLength.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.PriorityQueue;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

final class HashTableQueue extends HashTable {
    /**
     * Nodes whose sources gave the current term; only the first topLength slots are valid, and
     * later slots hold stale nodes.
     */
    private final HashTableNode[] top;
    
    private final TempTableList parents;
    private final TempTableList children;
    
    private int topLength = 0;
    
    /**
     * A node is queued at most once, since only nodes popped into top are added back, so one slot
     * per source is enough.
     */
    private final NodeQueue queue;
    
    public HashTableQueue(HashTable[] tables) {
        this.parents = new TempTableList(tables.length);
        this.children = new TempTableList(tables.length);
        this.queue = new NodeQueue(tables.length);
        this.top = new HashTableNode[tables.length];
        this.topLength = tables.length;
        for (int i = 0 ; i < tables.length ; i++) {
            this.top[i] = new HashTableNode(tables[i]);
        }
    }

    @Override
    public TempTable parents() {
        return parents;
    }

    @Override
    public TempTable children() {
        return children;
    }

    @Override
    public BytesRef next() throws IOException {
        for (int i = 0 ; i < topLength ; i++) {
            HashTableNode node = top[i];
            // A source returning null is not queued again, so it drops out for good.
            node.term = node.table.next();
            if (node.term != null) {
                queue.fastAdd(node);
            }
        }
        
        if (queue.size() > 0) {
            HashTableNode topNode = queue.pop();
            parents.tables[0] = topNode.parents;
            children.tables[0] = topNode.children;
            topLength = 1;
            top[0] = topNode;
            
            // Equal terms are pulled together so each term is returned once; for example, sources
            // at a, a and b return a with two sources in top while b stays queued.
            while (queue.size() > 0 && topNode.term.equals(queue.top().term)) {
                HashTableNode node = queue.pop();
                top[topLength] = node;
                parents.tables[topLength] = node.parents;
                children.tables[topLength] = node.children;
                topLength++;
            }
            
            // This BytesRef belongs to the source table and may change when that source is
            // advanced.
            return topNode.term;
        }
        
        return null;
    }
    
    private static final class HashTableNode {
        private final HashTable table;
        private BytesRef term;
        private final TempTable parents;
        private final TempTable children;
        
        public HashTableNode(HashTable table) {
            this.table = table;
            this.parents = table.parents();
            this.children = table.children();
        }
    }
    
    private static final class NodeQueue extends PriorityQueue<HashTableNode> {
        public NodeQueue(int capacity) {
            super(capacity);
        }
        
        @Override
        protected boolean lessThan(HashTableNode a, HashTableNode b) {
            return a.term.compareTo(b.term) < 0;
        }
    }
    
    /**
     * Chains the row views of the grouped sources: the rows of tables[0] first, then tables[1], up
     * to topLength; slot i pairs with top[i].
     */
    private final class TempTableList implements TempTable {
        private final TempTable[] tables;
        private TempTable current;
        private int tableId;
        
        public TempTableList(int capacity) {
            this.tables = new TempTable[capacity];
        }
        
        @Override
        public int port() {
            return current.port();
        }

        @Override
        public int doc() {
            return current.doc();
        }

        @Override
        public float score() {
            return current.score();
        }

        @Override
        public void addFields(FieldReceiver dest) throws IOException {
            current.addFields(dest);
        }

        @Override
        public boolean reset() throws IOException {
            tableId = 0;
            // Sources whose reset returns false have no rows and are skipped.
            while (tableId < topLength) {
                current = tables[tableId];
                if (current.reset()) {
                    return true;
                }
                tableId++;
            }
            return false;
        }

        @Override
        public boolean next() throws IOException {
            // reset must run first so that current is set; when current runs out, later sources
            // are reset in turn.
            if (current.next()) {
                return true;
            }
            tableId++;
            while (tableId < topLength) {
                current = tables[tableId];
                if (current.reset()) {
                    return true;
                }
                tableId++;
            }
            return false;
        }
    }
}
