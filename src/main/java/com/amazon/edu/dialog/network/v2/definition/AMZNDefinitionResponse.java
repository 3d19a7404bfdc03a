/*
 * Gson model for a definition reply, made of a list of groups that each hold a context, one
 * definition, a numeric type and a list of definitions.
 */
package com.amazon.edu.dialog.network.v2.definition;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNDefinitionResponse
{
    /**
     * The Java name differs from the JSON key "definitionsGroups", and the annotation, not the
     * field name, decides the mapping.
     */
    @SerializedName("definitionsGroups")
    public List<AMZNDefinitionsGroup> definitionGroups;

    public class AMZNDefinitionsGroup
    {
        @SerializedName("context")
        public String context;

        @SerializedName("definition")
        public String definition;

        /**
         * Because this is an int, a reply without this key leaves it at 0.
         */
        @SerializedName("definitionType")
        public int definitionType;

        @SerializedName("definitions")
        public List<String> definitions;
    }
}
