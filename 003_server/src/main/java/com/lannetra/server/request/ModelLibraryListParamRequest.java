/*
 * Paged model library list filter with optional search text, status and label IDs. Lombok supplies
 * the accessors, both constructors and a builder.
 */
package com.lannetra.server.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ModelLibraryListParamRequest extends PageParamRequest{
    private String search;
    private Integer status;
    private List<String> labelIds;
}
