/*
 * Lombok data holder carrying a list of Node objects together with a next string.
 */
package tools.mv.backend.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ListResult {

	private List<Node> nodes;
	private String     next;

}
