package com.hp.eos.android.model.data;

/**
 * Builds a ModelData step by step: each copy takes one key from another ModelData.
 */
public interface ModelDataBuilder {

	ModelDataBuilder copy(ModelData source, String key);

	ModelData done();

}
