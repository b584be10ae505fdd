/*
 * Describes one chart in a saved preset: a title, chart type, one X-axis field and one or more
 * Y-axis series.
 */
package com.alleria.self_development.controller.form;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class ChartCommonItem {

  @NotBlank(message = "标题不能为空")
  private String title;

  @NotBlank(message = "图表类型不能为空")
  private String chartType;

  /**
   * The explicit JSON names keep the keys "xAxis" and "yAxis", since Jackson would otherwise
   * derive lowercase names from Lombok's getXAxis and getYAxis.
   */
  @NotBlank(message = "X轴不能为空")
  @JsonProperty("xAxis")
  private String xAxis;

  @NotEmpty(message = "Y轴不能为空")
  @JsonProperty("yAxis")
  private List<String> yAxis;

}
