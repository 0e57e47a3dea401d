package com.syverix.dataplane;

import com.syverix.dataplane.query.result.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class performs the two-phase step of deserializing matrix
 * references in a ColumnReference.  By two-phase, I mean that
 * a matrix reference needs to be deserialized by GUID, and then
 * swapped in once the actual matrix can be referenced.
 */
public class MatrixReferenceResolver {
    static class PendingReference {
        private ColumnReference target;
        private String matrixName;

        private PendingReference(ColumnReference target, String matrixName) {
            this.target = target;
            this.matrixName = matrixName;
        }

        public ColumnReference getTarget() {
            return target;
        }

        public String getMatrixName() {
            return matrixName;
        }
    }


    private List<PendingReference> pendingReferences;
    private Map<String, Matrix> matricesByGuid;

    public MatrixReferenceResolver() {
        pendingReferences = new ArrayList<PendingReference>();
        matricesByGuid = new HashMap<String, Matrix>();
    }

    /**
     * Keyed by GUID; registering a second matrix with the same GUID replaces the first.
     */
    public void registerMatrix(Matrix matrix) {
        matricesByGuid.put(matrix.getGuid(), matrix);
    }

    /**
     * matrixName is looked up as a matrix GUID when resolve runs.
     */
    public void addPendingReference(ColumnReference target, String matrixName) {
        pendingReferences.add(new PendingReference(target, matrixName));
    }

    /**
     * Call only after every referenced matrix is registered. Stops with IllegalStateException at
     * the first unknown name, with earlier references already set. The pending list is kept, so a
     * second call sets them again.
     */
    public void resolve() {
        for(PendingReference reference : pendingReferences) {
            Matrix matrix = matricesByGuid.get(reference.getMatrixName());
            if(matrix == null)
                throw new IllegalStateException("Could not deserialize matrix name reference for name: " + reference.getMatrixName());
            reference.getTarget().setSource(matrix);
        }
    }
}
